/*
 * Mirrors the recording's cut text in a text area and passes edits back to the viewer. setCutText
 * and send both update selection, so it always holds the last text received or sent. The focus
 * listener compares the area with selection, so leaving the area only sends when the text was
 * changed since then. Close only hides the frame, so it keeps its text for the next showing.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Shows the recording's cut text. Text edited here goes to the viewer when the area loses the
 * focus (if changed) or on "Send".
 */
class ClipboardFrame extends Frame implements ActionListener
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(ClipboardFrame.class);
    OrkMP viewer;
    TextArea textArea = new TextArea(5, 40);
    Button sendButton = new Button("Send");
    Button closeButton = new Button("Close");
    // last text received or sent
    String selection = "";

    ClipboardFrame(OrkMP viewer)
    {
        super("Clipboard");
        this.viewer = viewer;
        add("Center", textArea);
        Panel buttons = new Panel();
        buttons.add(sendButton);
        buttons.add(closeButton);
        add("South", buttons);
        sendButton.addActionListener(this);
        closeButton.addActionListener(this);
        textArea.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                // A focus change after setCutText with no edits finds the area equal to selection,
                // so the received text is not echoed back to the viewer.
                if (!textArea.getText().equals(selection))
                {
                    send();
                }
            }
        });
        pack();
    }

    // Called on each ServerCutText of the recording.
    void setCutText(String text)
    {
        // selection is updated before the area, so a focus loss right after still finds the two
        // equal.
        selection = text;
        textArea.setText(text);
    }

    void send()
    {
        selection = textArea.getText();
        logger.debug("send() " + selection.length() + " chars");
        viewer.setCutText(selection);
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == sendButton)
        {
            send();
        }
        else
        {
            // Only the Close button is left here, since Send is handled above.
            setVisible(false);
        }
    }
}
