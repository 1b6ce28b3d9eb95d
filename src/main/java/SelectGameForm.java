/*
 * Form asking for a whole number, with a numeric field of at most two characters prefilled with
 * minValue.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SelectGameForm extends Form
{
    private int minValue;
    private int maxValue;
	private TextField input;
    public SelectGameForm(String title, int minValue, int maxValue)
    {
        super(title);
        this.minValue=minValue;
        this.maxValue=maxValue;
		input = new TextField("Enter a number between "+minValue+" and "+maxValue,"" + minValue,2,TextField.NUMERIC);
        append(input);
    }

    public String getText()
    {
        return input.getString();
    }

	/**
	 * Returns -1 for empty or unparsable text and for any value outside minValue to maxValue.
	 */
	public int getNumber()
	{
		int number;
		try
        {
			number = Integer.parseInt(input.getString());
        }
        catch (Exception e)
        {
            number = -1;
		}
		if(number<minValue || number>maxValue) number=-1;
		return number;
	}
}
