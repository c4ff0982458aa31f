#!/bin/sh
# A stand-in for a sound card, which these machines lack: PulseAudio with a null sink "orknull"
# that consumes sound at the real pace, and ALSA's default device (so Java Sound's) routed to it.
# Needs the Debian packages pulseaudio, pulseaudio-utils and libasound2-plugins; installs nothing.
# Safe to run twice. To hear what played: parec -d orknull.monitor --file-format=wav out.wav
set -e
if ! pactl info >/dev/null 2>&1; then
    # as root without --system: warns, then runs; -n skips the default modules
    pulseaudio -D -n --exit-idle-time=-1 --load="module-native-protocol-unix auth-anonymous=1"
    for i in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 0.5; done
fi
pactl list short sinks | grep -q orknull || pactl load-module module-null-sink sink_name=orknull >/dev/null
# an idle null sink wakes up only every 2 s; a silent source looped into it keeps it at a low
# latency, so that playback starts at once
if ! pactl list short sources | grep -q orksilence; then
    pactl load-module module-null-source source_name=orksilence >/dev/null
    pactl load-module module-loopback source=orksilence sink=orknull latency_msec=60 >/dev/null
    sleep 2  # the sink's last 2 s block runs out
fi
pactl set-default-sink orknull
printf 'pcm.!default { type pulse }\nctl.!default { type pulse }\n' > /etc/asound.conf
echo "sound stand-in: $(pactl get-default-sink) ready"
