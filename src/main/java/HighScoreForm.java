/*
 * Form shown for a qualifying win: a message and a name field of at most 10 characters, whose text
 * getName returns.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class HighScoreForm extends Form
{
    private TextField nameField;
    public HighScoreForm()
    {
        super("New Hi-Score!");
        append("You have a new highscore!");
        nameField = new TextField("Enter your name","",10,TextField.ANY);
        append(nameField);
    }

    public String getName()
    {
        return nameField.getString();
    }
}
