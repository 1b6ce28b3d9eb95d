import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Static methods to help draw to the screen */
public class ScreenDraw {

	/**
	 * Colours are 0xRRGGBB values for Graphics.setColor.
	 */
	public static final int WHITE = 0xFFFFFF;
	public static final int BLACK = 0x000000;
	public static final int RED = 0xFF0000;
	public static final int YELLOW = 0xFFFF00;
	public static final int PALE_YELLOW = 0xFFFF66;
	public static final int BLUE = 0x0000FF;
	public static final int LIGHT_GREEN = 0x99FF66;
	public static final int LIGHT_BLUE = 0x3399FF;
	public static final int SALMON = 0xFF6666;

	private static final int GREEN = 0x00CC00;
	private static final int BACKGROUND = WHITE;
	private static final int DARK = BLACK;
	
	/**
	 * These stay zero until setScreenSize is called, so every drawing method depends on it running
	 * first.
	 */
	private static int screenHeight;
	private static int screenWidth;
	
	/**
	 * Reads the size once. Later size changes are not picked up until it is called again.
	 */
	public static void setScreenSize(Canvas canvas) {
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
	}
	
	/** Fill entire screen with a particular color */
	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void fillRect(Graphics g, int color,int x,int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	/** Draw the title screen */
	public static void drawTitleScreen(Graphics g) {
		int height;
		
		fillScreen(g, ScreenDraw.GREEN);
		
		g.setColor(ScreenDraw.BLACK);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		height = g.getFont().getHeight();
		g.drawString(Sudoku.appTitle, screenWidth/2, screenHeight/2 - height, Graphics.HCENTER | Graphics.TOP);
		g.drawString(Sudoku.copyright, screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.TOP);
	}

	/** Draws a rectangle in the center of the screen with a title and subtitle */
	public static void drawBoldDialog(Graphics g, String title, String subtitle) {
		// Bold medium font, two lines.
		int strWidth, strWidth2;
		int height;
		int boxWidth, boxHeight, boxStartX, boxStartY;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		strWidth = g.getFont().stringWidth(title) + 15;
		strWidth2 = g.getFont().stringWidth(subtitle) + 15;
		// The box is 15 pixels wider than the longer string. For example, widths of 80 and 100
		// give a 115-pixel box.
		boxWidth = (strWidth2 > strWidth ? strWidth2 : strWidth);
		height = g.getFont().getHeight();
		// Two text lines plus 9 pixels above and below. A 16-pixel font gives a box 50 pixels
		// high.
		boxHeight = 2 * height + 2 * 9;
		boxStartX = (screenWidth - boxWidth) / 2;
		// The box is centred, so one wider than the screen gets a negative x.
		boxStartY = (screenHeight - boxHeight) / 2;
		
		// Fill the box
		g.setColor(WHITE);
		g.fillRect(boxStartX, boxStartY, boxWidth, boxHeight);
		
		// Draw the box border
		g.setColor(BLACK);
		g.drawRect(boxStartX, boxStartY, boxWidth, boxHeight);
		// The inner outlines are inset 2 and 3 pixels, leaving a 1-pixel gap inside the outer
		// frame.
		g.drawRect(boxStartX+2, boxStartY+2, boxWidth - 2*2, boxHeight - 2*2);
		g.drawRect(boxStartX+3, boxStartY+3, boxWidth - 2*3, boxHeight - 2*3);
		
		// Draw the title text
		g.drawString(title, screenWidth/2, boxStartY+9, Graphics.HCENTER | Graphics.TOP);
		// Text is centred on the screen, which matches the box because the box is centred too.
		g.drawString(subtitle, screenWidth/2, boxStartY+9+height, Graphics.HCENTER | Graphics.TOP);
	}
	
	/** Draws a rectangle in the center of the screen with a title and subtitle */
	public static void drawDialog(Graphics g, String title, String subtitle) {
		// Same layout as drawBoldDialog, using the small plain font.
		int strWidth, strWidth2;
		int height;
		int boxWidth, boxHeight, boxStartX, boxStartY;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		strWidth = g.getFont().stringWidth(title) + 15;
		strWidth2 = g.getFont().stringWidth(subtitle) + 15;
		boxWidth = (strWidth2 > strWidth ? strWidth2 : strWidth);
		height = g.getFont().getHeight();
		boxHeight = 2 * height + 2 * 9;
		boxStartX = (screenWidth - boxWidth) / 2;
		boxStartY = (screenHeight - boxHeight) / 2;
		
		// Fill the box
		g.setColor(WHITE);
		g.fillRect(boxStartX, boxStartY, boxWidth, boxHeight);
		
		// Draw the box border
		g.setColor(BLACK);
		g.drawRect(boxStartX, boxStartY, boxWidth, boxHeight);
		g.drawRect(boxStartX+2, boxStartY+2, boxWidth - 2*2, boxHeight - 2*2);
		g.drawRect(boxStartX+3, boxStartY+3, boxWidth - 2*3, boxHeight - 2*3);
		
		// Draw the title text
		g.drawString(title, screenWidth/2, boxStartY+9, Graphics.HCENTER | Graphics.TOP);
		g.drawString(subtitle, screenWidth/2, boxStartY+9+height, Graphics.HCENTER | Graphics.TOP);
	}

	/** Draws a rectangle in the center of the screen with a title and two subtitles */
	public static void drawDialog3(Graphics g, String title, String subtitle, String subtitle2) {
		int strWidth, strWidth2, strWidth3;
		int height;
		int boxWidth, boxHeight, boxStartX, boxStartY;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		strWidth = g.getFont().stringWidth(title) + 15;
		strWidth2 = g.getFont().stringWidth(subtitle) + 15;
		strWidth3 = g.getFont().stringWidth(subtitle2) + 15;
		// The width follows the widest of the three strings, plus 15 pixels.
		boxWidth = (strWidth > strWidth2 ? strWidth : strWidth2);
		boxWidth = (strWidth3 > boxWidth ? strWidth3 : boxWidth);
		height = g.getFont().getHeight();
		// Three text lines plus 9 pixels above and below.
		boxHeight = 3 * height + 2 * 9;
		boxStartX = (screenWidth - boxWidth) / 2;
		boxStartY = (screenHeight - boxHeight) / 2;
		
		// Fill the box
		g.setColor(WHITE);
		g.fillRect(boxStartX, boxStartY, boxWidth, boxHeight);
		
		// Draw the box border
		g.setColor(BLACK);
		g.drawRect(boxStartX, boxStartY, boxWidth, boxHeight);
		g.drawRect(boxStartX+2, boxStartY+2, boxWidth - 2*2, boxHeight - 2*2);
		g.drawRect(boxStartX+3, boxStartY+3, boxWidth - 2*3, boxHeight - 2*3);
		
		// Draw the title text
		g.drawString(title, screenWidth/2, boxStartY+9, Graphics.HCENTER | Graphics.TOP);
		g.drawString(subtitle, screenWidth/2, boxStartY+9+height, Graphics.HCENTER | Graphics.TOP);
		g.drawString(subtitle2, screenWidth/2, boxStartY+9+2*height, Graphics.HCENTER | Graphics.TOP);
	}
	
	/** Draws a rectangle in the center of the screen with a title  */
	public static void drawBoldBox(Graphics g, String title) {
		// One line in bold large font. The box height is the font height plus 15, and the text
		// starts 7 pixels below the top.
		int strWidth;
		int height;
		int boxWidth, boxHeight, boxStartX, boxStartY;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		strWidth = g.getFont().stringWidth(title) + 15;
		boxWidth = strWidth;
		height = g.getFont().getHeight();
		boxHeight = height + 15;
		boxStartX = (screenWidth - boxWidth) / 2;
		boxStartY = (screenHeight - boxHeight) / 2;
		
		// Fill the box
		g.setColor(WHITE);
		g.fillRect(boxStartX, boxStartY, boxWidth, boxHeight);
		
		// Draw the box border
		g.setColor(BLACK);
		g.drawRect(boxStartX, boxStartY, boxWidth, boxHeight);
		g.drawRect(boxStartX+2, boxStartY+2, boxWidth - 2*2, boxHeight - 2*2);
		g.drawRect(boxStartX+3, boxStartY+3, boxWidth - 2*3, boxHeight - 2*3);
		
		// Draw the title text
		g.drawString(title, screenWidth/2, boxStartY+7, Graphics.HCENTER | Graphics.TOP);
	}

	
	/** Draws a rectangle in the center of the screen with a title  */
	public static void drawBox(Graphics g, String title) {
		// Same as drawBoldBox, using the small plain font.
		int strWidth;
		int height;
		int boxWidth, boxHeight, boxStartX, boxStartY;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		strWidth = g.getFont().stringWidth(title) + 15;
		boxWidth = strWidth;
		height = g.getFont().getHeight();
		boxHeight = height + 15;
		boxStartX = (screenWidth - boxWidth) / 2;
		boxStartY = (screenHeight - boxHeight) / 2;
		
		// Fill the box
		g.setColor(WHITE);
		g.fillRect(boxStartX, boxStartY, boxWidth, boxHeight);
		
		// Draw the box border
		g.setColor(BLACK);
		g.drawRect(boxStartX, boxStartY, boxWidth, boxHeight);
		g.drawRect(boxStartX+2, boxStartY+2, boxWidth - 2*2, boxHeight - 2*2);
		g.drawRect(boxStartX+3, boxStartY+3, boxWidth - 2*3, boxHeight - 2*3);
		
		// Draw the title text
		g.drawString(title, screenWidth/2, boxStartY+7, Graphics.HCENTER | Graphics.TOP);
	}
}
