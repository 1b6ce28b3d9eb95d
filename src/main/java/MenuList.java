/*
 * Draws a vertical list of text items and tracks which one is selected. It uses either a
 * full-screen layout with a background and a title, or a popup layout that draws only the item
 * box. The constructor with a title picks the full-screen layout, and the one without a title
 * picks the popup. handleKey moves the selection with wrap-around and passes FIRE to the screen's
 * handleSelect, while the screen calls drawMenu from its paint. Colors are set after construction,
 * and until then every color is 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuList
{
    private String[] items;
    private String title;
    private Font itemFont;
    private Font titleFont;
    private int backColor;
    private int textColor;
    private int fillColor;
    private int selectColor;
    private int borderColor;
    /**
     * Index of the highlighted item; it starts at 0, and handleKey keeps it between 0 and
     * items.length - 1.
     */
    private int selected;
    /**
     * Layout uses the size given at construction, not the live canvas size.
     */
    private int canvasWidth;
    private int canvasHeight;
    private boolean popupStyle = false;

    MenuList(String[] items, String title, Font itemFont, Font titleFont, int canvasWidth, int canvasHeight)
    {
        selected = 0;
        this.items = items;
        this.title = title;
        this.itemFont = itemFont;
        this.titleFont = titleFont;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    MenuList(String[] items, Font itemFont, int canvasWidth, int canvasHeight)
    {
        popupStyle = true;
        selected = 0;
        this.items = items;
        this.itemFont = itemFont;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    void setColors(int backColor, int textColor, int fillColor, int selectColor, int borderColor)
    {
        this.backColor=backColor;
        this.textColor=textColor;
        this.fillColor=fillColor;
        this.selectColor=selectColor;
        this.borderColor=borderColor;
    }

    /**
     * Leaves backColor unchanged, since drawPopup never reads it.
     */
    void setPopupColors(int fillColor, int textColor, int selectColor, int borderColor)
    {
        this.fillColor=fillColor;
        this.textColor=textColor;
        this.selectColor=selectColor;
        this.borderColor=borderColor;
    }

    public void drawMenu(Graphics g)
    {
        if(popupStyle)
        {
            drawPopup(g);
        }
        else drawFullScreen(g);
    }

    /**
     * screen must be a GameScreen, since FIRE casts to it.
     */
    public void handleKey(Canvas screen, int keyAction)
    {
        switch( keyAction ) 
        {
            case Canvas.UP:
                // Adding items.length keeps the value from going negative before the %, so with 7
                // items UP from 0 gives 6 and DOWN from 6 gives 0.
                selected = ( selected - 1 + items.length ) % items.length;
            break;
            case Canvas.DOWN:
                selected = ( selected + 1 + items.length ) % items.length;
                break;
            case Canvas.FIRE:
                ((GameScreen)screen).handleSelect(selected);
                break;
            // Any other key returns without a repaint.
            default:
                return;
        }
        screen.repaint();
    }

    private void drawFullScreen(Graphics g)
    {
        int y=5, offset;
        g.setColor(backColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(textColor);
        g.setFont(titleFont);
        g.drawString(title, canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y+=titleFont.getHeight();
        g.setFont(itemFont);
        int boxHeight = itemFont.getHeight()*items.length;
        // Centers the box in the space below the title: with height 200, seven 16-pixel items
        // (112) and y = 25, offset is 88 - 31 = 57, which leaves 32 pixels above and 31 below.
        offset = (canvasHeight-boxHeight)-(canvasHeight-boxHeight-y)/2;
        int boxWidth=0;
        int size;
        for(int i = 0; i < items.length; i++)
        {
            size = itemFont.stringWidth(items[i]);
            if(size>boxWidth) boxWidth=size;
        }
        // Adds 30 pixels of padding to the widest item.
        boxWidth+=30;
        g.setColor(fillColor);
        // The box reaches 4 pixels above and below the items, and the two nested rectangles give a
        // two-pixel border.
        g.fillRect((canvasWidth-boxWidth)/2, offset-4, boxWidth, boxHeight+8);
        g.setColor(borderColor);
        g.drawRect((canvasWidth-boxWidth)/2, offset-4, boxWidth, boxHeight+8);
        g.drawRect((canvasWidth-boxWidth)/2+1, offset-3, boxWidth-2, boxHeight+6);

        g.setColor(selectColor);
        // The highlight is inset 5 pixels on each side and moves down one font height per index.
        g.fillRect((canvasWidth-boxWidth+10)/2, offset+selected*itemFont.getHeight(), boxWidth-10, itemFont.getHeight());
        g.setColor(textColor);
        for(int i = 0; i < items.length; i++)
        {
            g.drawString(items[i], canvasWidth / 2, offset, Graphics.TOP | Graphics.HCENTER);
            offset+=itemFont.getHeight();
        }
    }

    private void drawPopup(Graphics g)
    {
        g.setColor(textColor);
        g.setFont(itemFont);
        int boxHeight = itemFont.getHeight()*items.length;
        // With no title, the popup box is centered on the whole canvas height.
        int offset = (canvasHeight-boxHeight)/2;
        int boxWidth=0;
        int size;
        for(int i = 0; i < items.length; i++)
        {
            size = g.getFont().stringWidth(items[i]);
            if(size>boxWidth) boxWidth=size;
        }
        boxWidth+=30;
        g.setColor(fillColor);
        g.fillRect((canvasWidth-boxWidth)/2, offset-4, boxWidth, boxHeight+8);
        g.setColor(borderColor);
        g.drawRect((canvasWidth-boxWidth)/2, offset-4, boxWidth, boxHeight+8);
        g.drawRect((canvasWidth-boxWidth)/2+1, offset-3, boxWidth-2, boxHeight+6);

        g.setColor(selectColor);
        // The popup highlight is inset 4 pixels on each side.
        g.fillRect((canvasWidth-boxWidth+8)/2, offset+selected*itemFont.getHeight(), boxWidth-8, itemFont.getHeight());
        g.setColor(textColor);
        for(int i = 0; i < items.length; i++)
        {
            g.drawString(items[i], canvasWidth / 2, offset, Graphics.TOP | Graphics.HCENTER);
            offset+=itemFont.getHeight();
        }
    } 
}
