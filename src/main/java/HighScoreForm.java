import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class HighScoreForm extends Form
{
    private TextField t;
    public HighScoreForm()
    {
        super("New Hi-Score!");
        append("You have a new highscore!");
        // Names are limited to 10 characters.
        t = new TextField("Enter your name","",10,TextField.ANY);
        append(t);
    }

    public String getName()
    {
        return t.getString();
    }
}
