import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks for the VNC password: a label and a password field; Enter in the field gives the password.
 */
public class AuthPanel extends Panel implements ActionListener
{
    static final long serialVersionUID = 1L;
    static LogManager logger = new LogManager(AuthPanel.class);
    TextField passwordField;
    boolean entered = false;

    public AuthPanel(OrkMP viewer)
    {
        add(new Label("Password:"));
        passwordField = new TextField(10);
        passwordField.setEchoChar('*');
        passwordField.addActionListener(this);
        add(passwordField);
    }

    public void moveFocusToDefaultField()
    {
        passwordField.requestFocus();
    }

    // Enter pressed in the field (event thread)
    public synchronized void actionPerformed(ActionEvent evt)
    {
        entered = true;
        notifyAll();
    }

    // Waits, on the player thread, until the password is entered.
    public synchronized String getPassword()
    throws InterruptedException
    {
        while (!entered)
        {
            wait();
        }
        logger.debug("getPassword() password entered");
        return passwordField.getText();
    }
}
