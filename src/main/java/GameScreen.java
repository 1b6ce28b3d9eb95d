/*
 * Drives the game canvas as a state machine: the state field picks what paint draws and where
 * keyPressed sends keys, and menu choices change the state, the current menu and the soft
 * commands. Key presses become a digit in input or an action code in keyAction, and go to the
 * board, to the current MenuList or to the best-times view. Slow work takes two paints: one state
 * draws a Generating or Solving box and asks for a repaint, and the next paint does the work
 * through the SudokuGame board. A winning time is checked against HighScores, and a qualifying
 * time opens a HighScoreForm.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends Canvas
{
    /**
     * The item order must match the index constants below; the board and pause menus are matched
     * by plain numbers in their handlers.
     */
    public static String[] mainItems = 
    {"New game", "Resume", "Solver", "Best Times", "Help", "About", "Exit"};
    public static String[] gameTypeItems = 
    {"Killer", "Normal"};
    public final static String difficultyItems[] =
    {"Easy", "Medium", "Hard"};
    public final static String boardMenuItems[] =
    {"Hint", "Solution", "Clear", "Switch board view", "Exit to Main", "Resume"};
    public final static String pauseMenuItems[] =
    {"Exit to Main", "Resume"};
    public final static String solveMenuItems[] =
    {"Play board", "Solve", "Clear", "Exit to Main", "Resume"};
    private final static int mainNewGame = 0;
    private final static int mainResume = 1;
    private final static int mainSolver = 2;
    private final static int mainBestTimes = 3;
    private final static int mainHelp = 4;
    private final static int mainAbout = 5;
    private final static int mainExit = 6;
    /**
     * Values of gameTypeMode, which record the flow that the Killer or Normal choice continues.
     */
    private final static int modeNewGame = 0;
    private final static int modeBestTimes = 1;
    private final static int modeSolver = 2;
    private final static int difficultyEasy = 0;
    private final static int difficultyMedium = 1;
    private final static int difficultyHard = 2;
    private final static int difficultyExtra = 3;
    private final static int difficultyUnused = 4;
    private final static int difficultyHidden = 5;
    private final static int boardHint = 0;
    private final static int boardSolution = 1;
    private final static int solveMenuPlay = 0;
    private final static int solveMenuSolve = 1;
    private final static int solveMenuClear = 2;
    private final static int solveMenuExit = 3;
    private final static int solveMenuResume = 4;
    //States
    public final static int stateNone = -1;
	public final static int stateMainMenu = 0;
    public final static int stateBoard = 1;
    public final static int stateHelp = 2;
    public final static int stateAbout = 3;
    public final static int stateConfirmLost = 4;
    public final static int stateBack = 5;
    public final static int stateWin = 6;
    public final static int stateBestTimes = 7;
    public final static int stateHighScore = 8;
    public final static int stateLevelPicker = 9;
    public final static int stateGenerating = 10;
    public final static int stateNoSavedGame = 11;
    public final static int stateSolving = 12;
    public final static int stateSolveStart = 13;
    public final static int stateSolved = 14;
    public final static int stateSolveDone = 15;
    private Display display;
    public HighScores highScores;
    public Sudoku midlet;
    public MenuList mainMenu;
    public MenuList difficultyMenu;
    public MenuList boardMenu;
    public MenuList pauseMenu;
    public MenuList gameTypeMenu;
    public MenuList solveMenu;
    /**
     * Drawn while state is stateMainMenu, so popup menus show under that state too; handleSelect
     * matches it by object identity.
     */
    public MenuList currentMenu;
    public int state;
    public SudokuGame board;
    public HighScoreForm highScoreForm;
    /**
     * True for Killer games; set by the game type menu and passed on when a board starts.
     */
    private boolean sumMode;
    /**
     * Stored by startGeneration and read by paint once generation runs.
     */
    private int difficulty;
    private int gameTypeMode = modeNewGame;

    public GameScreen(Sudoku midlet)
    {
        this.midlet=midlet;
        initMenus();
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state=state;
    }

    protected void showNotify()
    {
    	repaint();
    }

    /**
     * Every menu and the board take the canvas size as it is at this moment, and the menus without
     * a title get the popup layout. The method ends in stateMainMenu with the main menu current
     * and the exit command added.
     */
    public void initMenus()
    {
        mainMenu = new MenuList(mainItems, Sudoku.appTitle,
                                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                                getWidth(), getHeight());
        difficultyMenu = new MenuList(difficultyItems, 
                                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                                getWidth(), getHeight());
        gameTypeMenu = new MenuList(gameTypeItems, 
                                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
                                getWidth(), getHeight());
        boardMenu = new MenuList(boardMenuItems,
                                 Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                 getWidth(), getHeight());
        pauseMenu = new MenuList(pauseMenuItems,
                                 Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                 getWidth(), getHeight());
        solveMenu = new MenuList(solveMenuItems,
                                 Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
                                 getWidth(), getHeight()); 
        mainMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        difficultyMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        gameTypeMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        boardMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        pauseMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        solveMenu.setColors(ScreenDraw.PALE_YELLOW, ScreenDraw.BLACK, ScreenDraw.LIGHT_GREEN, ScreenDraw.WHITE, ScreenDraw.BLACK);
        highScores = new HighScores(getWidth(), getHeight());
        display = Display.getDisplay(midlet);
        state=stateMainMenu;
        currentMenu=mainMenu;
        addCommand(midlet.exitCommand);
        board = new SudokuGame(getWidth(), getHeight());
        ScreenDraw.setScreenSize(this);
    }

    public void resetBoard()
    {
        // Only closes the high-score stores; the board itself is not touched here.
        highScores.closeStores();
    }

    protected void paint(Graphics g)
    {
        if(state==stateMainMenu)
        {
            currentMenu.drawMenu(g);
        }
        else if(state==stateAbout)
        {
            ScreenDraw.drawTitleScreen(g);
        }
        else if(state==stateBoard)
        {
            // When board.solved is set, as the generating step does, this pass starts a new game
            // with the stored difficulty and game type in place of drawing the board.
            if(board.solved) board.startGame(this, difficulty, sumMode);
            else board.paint(g);
        }
        else if(state==stateConfirmLost)
        {
            ScreenDraw.drawBoldDialog(g, "Game will be lost!", "Are you sure?");
        }
        else if(state==stateNoSavedGame)
        {
            ScreenDraw.drawBoldDialog(g, "No saved game", "available");
        }
        else if(state==stateWin)
        {
            // The saved game is dropped once the puzzle is won, so Resume cannot bring it back
            // afterwards.
            if(highScores.hasSavedGame) highScores.clearSavedGame();
            board.paint(g);
            ScreenDraw.drawBoldDialog(g, "Well Done!", HighScores.formatTime(board.getElapsedSeconds()));
        }
        else if(state==stateGenerating)
        {
            // Draws the notice first; setting solved and returning to stateBoard makes the next
            // paint call startGame, so the box stays on screen while the puzzle is built.
            ScreenDraw.drawBoldBox(g, "Generating...");
            board.solved=true;
            state=stateBoard;
            repaint();
        }
        else if(state==stateSolving)
        {
            // Same two-step pattern: this pass only shows the notice, and stateSolved does the
            // solving on the following paint.
            ScreenDraw.drawBoldBox(g, "Solving...");
            state=stateSolved;
            repaint();
        }
        else if(state==stateSolved)
        {
            state=stateBoard;
            // When a Killer board gets 1 back from solveCurrent, the cages command is swapped for
            // the edit command.
            if(board.solveCurrent()==1)
            {
                if(board.sumMode)
                {
                    removeCommand(midlet.cagesCommand);
                    addCommand(midlet.editCommand);
                }
            }
		    repaint();
        }
        else if(state==stateSolveStart)
        {
            ScreenDraw.drawBoldBox(g, "Solving...");
            state=stateSolveDone;
            repaint();
        }
        else if(state==stateSolveDone)
        {
            // Reached from Play board in the solve menu; after board.resetBoard, a board in
            // MODE_DEFAULT loses the sums, cages and edit commands.
            state=stateBoard;
            board.resetBoard();
            // A game started from the solver is played with Menu alone, as the solve menu's Exit to
            // Main leaves the commands.
            if(board.getState()==SudokuGame.MODE_DEFAULT)
            {
                removeCommand(midlet.sumsCommand);
                removeCommand(midlet.cagesCommand);
                removeCommand(midlet.editCommand);
            }
            repaint();
        }
        else if(state==stateBestTimes)
        {
            highScores.paint(g);
        }
    }

    /**
     * Pointer input is ignored; all navigation comes through keyPressed.
     */
    protected void pointerReleased(int x, int y)
    {
    }

    protected void keyPressed(int keyCode)
    {
        int keyAction, input;
        keyAction = -1;
        input = -1;
        if(state==stateNone) return;
        // These screens close on any key, before the key is decoded.
        if(state==stateHelp || state==stateAbout || state==stateNoSavedGame)
        {
            showMainMenu();
            repaint();
            return;
        }
        if(state==stateBack)
        {
            state=stateBoard;
            repaint();
            return;
        }
        // Number keys give input 0 to 9 and leave keyAction at -1; star and pound give the codes 9
        // and 10, and any other key gives its game action, such as UP or FIRE.
        switch (keyCode)
        {
            case  KEY_NUM0:
                input = 0;
                break;
            case KEY_NUM1:
                input = 1;
                break;
            case KEY_NUM2:
                input = 2;
                break;
            case KEY_NUM3:
                input = 3;
                break;
            case KEY_NUM4:
                input = 4;
                break;
            case KEY_NUM5:
                input = 5;
                break;
            case KEY_NUM6:
                input = 6;
                break;
            case KEY_NUM7:
                input = 7;
                break;
            case KEY_NUM8:
                input = 8;
                break;
            case KEY_NUM9:
                input = 9;
                break;
            case KEY_POUND:
                keyAction = 10;
                break;
            case KEY_STAR:
                keyAction = 9;
                break;
            default:
                keyAction = getGameAction(keyCode);
        }
        if (state == stateBoard)
        {
            board.keyPressed(this, keyAction, input);
        }
        else if (state == stateMainMenu)
        {
            currentMenu.handleKey(this, keyAction);
        }
        else if (state == stateBestTimes)
        {
            highScores.showNextLevel(this, keyAction);
        }
        else if (state == stateWin && keyAction == FIRE)
        {
            int elapsedSeconds = (int) board.getElapsedSeconds();
            int level = board.stage;
            if(highScores.isQualifying(elapsedSeconds, level)) showHighScore();
            else
            {
                // A time that does not qualify goes straight back to the main menu.
                state = stateMainMenu;
				currentMenu = mainMenu;
                addCommand(midlet.exitCommand);
            }
            repaint();
        }

    }

    /**
     * Routes by which menu object is current, so nothing happens unless currentMenu is one of the
     * six menus built in initMenus.
     */
    public void handleSelect(int itemIndex)
    {
        if (currentMenu == mainMenu)
        {
            handleMainMenu(itemIndex);
        }
        else if(currentMenu == gameTypeMenu)
        {
            handleGameTypeMenu(itemIndex);
        }
        else if(currentMenu == difficultyMenu)
        {
            handleDifficultyMenu(itemIndex);
        }
        else if(currentMenu == boardMenu)
        {
            handleBoardMenu(itemIndex);
        }
        else if(currentMenu == pauseMenu)
        {
            handlePauseMenu(itemIndex);
        }
        else if(currentMenu == solveMenu)
        {
            handleSolveMenu(itemIndex);
        }
    }

    /**
     * New game, Solver and Best Times all open the game type menu and record their flow in
     * gameTypeMode; state stays stateMainMenu, so paint draws the new currentMenu.
     */
    public void handleMainMenu(int itemIndex)
    {
        if(itemIndex == mainNewGame)
        {
            addCommand(midlet.backCommand);
            removeCommand(midlet.exitCommand);
            gameTypeMode = modeNewGame;
            state=stateMainMenu;
            currentMenu = gameTypeMenu;
        }
        else if(itemIndex == mainResume)
        {
            // Resume restores the stored game only when HighScores reports one; otherwise a dialog
            // waits for any key.
            if(highScores.hasSavedGame)
            {
                state=stateBoard;
                removeCommand(midlet.exitCommand);
                addCommand(midlet.menuCommand);
                board.loadBoard(highScores.loadSavedGame());
            }
            else
            {
                state=stateNoSavedGame;
            }
        }
        else if(itemIndex == mainSolver)
        {
            addCommand(midlet.backCommand);
            removeCommand(midlet.exitCommand);
            gameTypeMode = modeSolver;
            state=stateMainMenu;
            currentMenu = gameTypeMenu;
        }
        else if(itemIndex == mainHelp)
        {
			state = stateHelp;
			midlet.showHelp();
        }
        else if(itemIndex == mainAbout)
        {
			// The title screen stays until any key is pressed, which keyPressed turns into
			// showMainMenu.
			state = stateAbout;
            removeCommand(midlet.exitCommand);
            addCommand(midlet.backCommand);
        }
        else if(itemIndex == mainBestTimes)
        {
            addCommand(midlet.backCommand);
            removeCommand(midlet.exitCommand);
            gameTypeMode = modeBestTimes;
            state=stateMainMenu;
            currentMenu = gameTypeMenu;
        }
        else if(itemIndex == mainExit)
        {
            midlet.quit();
        }
    }

    /**
     * Only indexes 0 to 2 start a game, each passed through unchanged as the difficulty level.
     */
    public void handleDifficultyMenu(int itemIndex)
    {
        if (itemIndex == difficultyEasy)
        {
            startGeneration( difficultyEasy );
        }
        else if (itemIndex == difficultyMedium)
        {
            startGeneration( difficultyMedium );
        }
        else if (itemIndex == difficultyHard)
        {
            startGeneration( difficultyHard );
        }
    }

    /**
     * Item 0 is "Killer", so sumMode is true for Killer games.
     */
    public void handleGameTypeMenu(int itemIndex)
    {
        if (gameTypeMode == modeNewGame)
        {
            if(itemIndex == 0) sumMode = true;
            else sumMode = false;
            // For a new game the difficulty menu comes next, and the game type waits in sumMode
            // until generation runs.
            currentMenu = difficultyMenu;
        }
        else if (gameTypeMode == modeBestTimes)
        {
            addCommand(midlet.backCommand);
            removeCommand(midlet.exitCommand);
            // 3*itemIndex puts Killer at level 0 and Normal at level 3.
            highScores.setLevel(3*itemIndex);
            state = stateBestTimes;
        }
        else if (gameTypeMode == modeSolver)
        {
            if(itemIndex == 0) sumMode = true;
            else sumMode = false;
            // The solver flow skips the difficulty menu and opens a board at once.
            startGame();
        }
        repaint();
    }

    /**
     * Only records the level and switches state; the puzzle is built on a later paint, after the
     * Generating box has shown.
     */
    public void startGeneration(int level)
    {
        state = stateGenerating;
        difficulty = level;
        removeCommand(midlet.backCommand);
        addCommand(midlet.menuCommand);
    }

    /**
     * Swaps the back command for Menu, and Killer boards also get the sums command.
     */
    public void startGame()
    {
        state = stateBoard;
        board.startNewPuzzle(sumMode);
        removeCommand(midlet.backCommand);
        if(sumMode) addCommand(midlet.sumsCommand);
        addCommand(midlet.menuCommand);
    }

    /**
     * Also makes this canvas the current displayable, which brings it back from another screen
     * such as the high-score form.
     */
    public void showMainMenu()
    {
        state = stateMainMenu;
		currentMenu = mainMenu;
        removeCommand(midlet.backCommand);
        addCommand(midlet.exitCommand);
        display.setCurrent(this);
    }

    /**
     * Indexes follow boardMenuItems: 0 Hint, 1 Solution, 2 Clear, 3 Switch board view, 4 Exit to
     * Main and 5 Resume; every choice except Exit returns to the board.
     */
    public void handleBoardMenu(int itemIndex)
    {
        if (itemIndex == 5)
        {
            state=stateBoard;
        }
        else if (itemIndex == 2)
        {
            board.clearValues();
            state=stateBoard;
        }
        else if (itemIndex == boardHint)
        {
            board.giveHint();
            state=stateBoard;
        }
        else if (itemIndex == boardSolution)
        {
            board.showSolution();
            state=stateBoard;
        }
        else if (itemIndex == 4)
        {
            removeCommand(midlet.menuCommand);
            addCommand(midlet.exitCommand);
			setState(stateMainMenu);
			currentMenu = mainMenu;
            // The game is saved only while board.state is 0 or 1.
            if(board.state == SudokuGame.MODE_DEFAULT || board.state == SudokuGame.MODE_PENCIL) highScores.saveGame(board.saveState());
        }
        else if (itemIndex == 3)
        {
            // Any cageStyle other than 0 becomes 0, so the value alternates between 0 and 1.
            if(board.cageStyle == 0) board.cageStyle = 1;
            else board.cageStyle = 0;
            state=stateBoard;
        }
    }

    /**
     * 0 is Exit to Main and 1 is Resume, following pauseMenuItems; unlike the board menu, leaving
     * from here saves nothing.
     */
    public void handlePauseMenu(int itemIndex)
    {
        if (itemIndex == 1)
        {
            state=stateBoard;
        }
        else if (itemIndex == 0)
        {
            removeCommand(midlet.menuCommand);
            addCommand(midlet.exitCommand);
			setState(stateMainMenu);
			currentMenu = mainMenu;
        }
    }

    /**
     * Solve and Play board only set a state and repaint; paint then shows Solving... and does the
     * work on the following pass.
     */
    public void handleSolveMenu(int itemIndex)
    {
        if (itemIndex == solveMenuResume)
        {
            state=stateBoard;
        }
        else if (itemIndex == solveMenuClear)
        {
            board.clearValues();
            state=stateBoard;
        }
        else if (itemIndex == solveMenuExit)
        {
            // Exit removes every board command that the solver flow may have added.
            removeCommand(midlet.menuCommand);
            removeCommand(midlet.sumsCommand);
            removeCommand(midlet.cagesCommand);
            removeCommand(midlet.editCommand);
            addCommand(midlet.exitCommand);
			setState(stateMainMenu);
			currentMenu = mainMenu;
        }
        else if (itemIndex == solveMenuSolve)
        {
            state=stateSolving;
            repaint();
        }
        else if (itemIndex == solveMenuPlay)
        {
            state=stateSolveStart;
            repaint();
        }
    }

    /**
     * A new form is built on every call, given OK and the midlet as its listener, and replaces
     * this canvas on the display.
     */
    public void showHighScore()
    {
       if(highScoreForm!=null) highScoreForm=null;
		state=stateHighScore;
        highScoreForm = new HighScoreForm();
        highScoreForm.addCommand(midlet.okCommand);
        highScoreForm.setCommandListener(midlet);
        display.setCurrent(highScoreForm);
    }
}
