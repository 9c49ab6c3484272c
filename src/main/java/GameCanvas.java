import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Основной холст игры: цикл отрисовки, ввод с клавиатуры, пошаговая загрузка ресурсов,
 * вывод спрайтов и текста, звук и вибрация.
 */
public class GameCanvas extends Canvas 
{
	/**
	 * Возвращает экземпляр <code>GameCanvas</code>.
	 * 
	 * @return    The <code>GameCanvas</code> instance.
	 */
	public static synchronized GameCanvas getInstance() 
	{
		// Created on the first call. The method is synchronized so concurrent first calls still
		// get a single instance.
		return instance == null ? instance = new GameCanvas() : instance;
	}

	/**
	 * Сбрасывает все игровые экраны.
	 */
    protected void showNotify() {
        GameScreen.resetAll();
    }
    
    /**
     * Сбрасывает все сохраненные нажатия клавиш и при необходимости перестраивает меню текущего экрана.
     */
    protected void hideNotify() 
    {
       
        // Clears every group, so a key let go while the canvas was hidden does not stay held.
        for ( byte i = 0; i < keyDown.length; i++ ) 
        {
            keyDown[ i ] = false;
        }
        
        // Only in states below -1 and only with no overlay open.
        if( state < -1 && currentScreen != null && overlay == null ) 
        {
        	currentScreen.setupLayout( (short) 53, (short) 33, (short) -1, (short) -1, (short) -1 );
        }
    }
    
    /**
     * Устанавливает текущий игровой экран.
     * @param currentScreen - текущий игровой экран.
     */
    public void setScreen( GameScreen currentScreen ) 
    {
        GameCanvas.currentScreen = currentScreen;
        requestRedraw();
        System.gc();
    }
    
    /**
     * Запрашивает, чтобы холст был перерисован при следующем вызове paint (кроме состояния -8).
     */
    protected static void requestRedraw() 
    {
        // State -8 shows the splash. The first frame draws it and takes loadStep from 0 to 1.
        // Refusing redraws here keeps loadStep at 1 until the 2500 ms wait ends, whatever keys are
        // pressed.
        if( state != -8 ) 
        {
            needsRedraw = true;
        }
    }
    
    /**
     * Проверяет введённые комбинации клавиш и открывает соответствующие меню.
     */
    protected final void updateKeyCombo() 
    {
        for ( int i = 0; i < comboTable.length; i += 3 ) 
        {
            // comboTable holds triples of code, mask and state. The mask picks which recent
            // presses must match: -1 compares all 8 nibbles, 268435455 compares the last 7. A
            // combo fires only in its listed state.
            if (( comboTable[ i ] == ( keyCombo & comboTable[ i + 1 ] )) && state == comboTable[ i + 2 ]) 
            {
                // Cleared on a match, so the sequence must be typed again to fire again.
                keyCombo = 0;
                switch( i / 3 ) 
                {
                    case 0:
                       GameScreen2.getInstance().setupLayout( (short) 56, (short) 33, (short) -1, (short) 6, (short) -1 );
						return;
                    case 1:
                    	MapScene.getInstance().setupLayout( (short) 55, (short) 33, (short) -1, (short) 8, (short) -1 );
                        return;
                    case 2:
                    	GameScreen2.getInstance().setupLayout( (short) 56, (short) 33, (short) -1, (short) 7, (short) -1 );
                        return;
                        
                    default:
                        break;
                }
            }
        }
        
        // A pause of more than 1000 ms after the last press drops the sequence.
        if( System.currentTimeMillis() - lastKeyTime > 1000 ) 
        {
            keyCombo = 0;
        }
    }
    
    /**
     * Проверяет, назначена ли клавиша определенной группе игрового процесса, 
     * Вернет "true", если найдено соответствие; в противном случае будет возвращено значение "false".
     * @param scanCode - уникальный код, представляющий физическую клавишу, по которой нажимает пользователь.
     * @param groupID - группа, для которой проверяется <code>scanCode</code>.
     * @return    <code>true</code>, если клавиша назначена группе,
     *            <code>false</code> в противном случае.
     */
    public static final boolean isKeyInGroup( byte scanCode, byte groupID ) 
    {
        // keyMap holds three codes per group, so group g uses entries 3g..3g+2, and 45 entries
        // cover groups 0..14. The byte cast in the callers compares only the low 8 bits of a key
        // code.
        final int groupIndex = groupID * 3;
        return keyMap[ groupIndex ] == scanCode || keyMap[ groupIndex + 1 ] == scanCode || keyMap[ groupIndex + 2 ] == scanCode;
    }
    
    /**
     * Устанавливает в качестве текущей нажатой клавиши соответствующую группу клавиш.
     */
    protected void keyPressed( int keyCode ) 
    {
        // Paint holds the same lock, so these updates wait for any frame in progress to finish.
        synchronized( this ) 
        {
            
            // Every group is assigned on each press. Groups the key is not mapped to are set to
            // false, so only the latest key's groups read as held.
            for( byte i = 0; i < keyDown.length; i++ ) 
            {
                // Установливает последовательность кодов нажатых клавиш.
                if( keyDown[i] = isKeyInGroup( ( byte ) keyCode, i ) ) 
                {
                    // Shifts in one 4-bit group id for each matching group. Ids 0..14 fit in 4
                    // bits, and the int keeps the last 8 presses.
                    keyCombo = ( keyCombo << 4 ) | ( i & 0xF );
                }
            }
            lastKeyTime = System.currentTimeMillis();
        }
        requestRedraw();
    }
     
    /**
     * Отпускает соответствующую нажатую клавишу в группе клавиш.
     */
     protected void keyReleased( int keyCode ) 
    {
        synchronized( this ) 
        {
            for( byte i = 0; i < keyDown.length; i++ ) 
            {
                if( isKeyInGroup( ( byte ) keyCode, i ) ) 
                {
                    keyDown[ i ] = false;
                }
            }
        }
        requestRedraw();
    }
     
   
    /**
     * Repeats only request a frame. They neither set groups nor extend keyCombo.
     */
    protected void keyRepeated( int keyCode ) 
    {
        requestRedraw();
    }
    
    /**
     * Рисует заставку и экран загрузки с индикатором, затем текущий экран.
     * @param g - текущий экземпляр объекта графики Java MIDP;
     * @param timer - текущее время.
     */
    public final void render( Graphics g, long timer ) throws Exception 
    {
        synchronized( this ) 
        {
            if( state == -7 || state == -8 ) 
            {
                // loadStep advances here, once for each frame that renders, and loadResources
                // reads it as the step to run. Paint runs loadResources before render, so each
                // frame first loads step N and then draws the bar for step N + 1; frames that skip
                // render do not move loading forward.
                switch( loadStep++ ) 
                {
                    case 0:
                       setClipRect( g, screenBounds );
                       g.drawImage( loadImage( 0 ), 0, 0, 0 );
                    break;
                    default:
                        setClipRect( g, makeRect( 0, 0, 132,176 ) );
                        g.setColor( 0x000004 );
                        g.fillRect( 0, 0, 132, 176 );
                        // Splits the spare height into three equal gaps: above sprite 0, between
                        // it and image 1, and below image 1. With a 40 px glyph and a 60 px image,
                        // (176 - 40 - 60) / 3 = 25. This branch needs the glyph tables, and step 1
                        // loads them earlier in the same frame.
                        final int ySpace = ( 176 - glyphHeights[ 0 ] - loadImage( 1 ).getHeight() ) / 3;
                        drawSprite( g, 0, 132 / 2, ySpace, Graphics.TOP | Graphics.HCENTER, screenBounds );
                        drawImageAligned( g, 1, 0, 176 - ySpace, Graphics.BOTTOM | Graphics.LEFT, screenBounds );
                        setClipRect( g, makeRect( 3, 168, 129, 174 ) );
                        g.setColor( 0x000004 );
                        g.fillRect( 0, 0, 132, 176 );
                        // The bar fill grows with loadStep on a 13-step scale. At loadStep 2 its
                        // right edge is 6 + 240 / 13 + 2 = 26. At 13 it is 6 + 120 + 2 = 128,
                        // inside the frame edge at 129.
                        setClipRect( g, makeRect( 4, 169, 6 + ( loadStep * 120 / 13 ) + 2, 173 ) );
                        g.setColor( 0xFFFFFD );
                        g.fillRect( 0, 0, 132, 176 );
                    break;
                }
            }
            if( currentScreen != null ) 
            {
                currentScreen.paint2( g );
            }
        }
    }
    
    /**
     * Выбирает экран для нового состояния игры и обновляет его.
     * @param timer - текущее время.
     */
    public final void updateScreen( long timer ) throws Exception
    {
        synchronized( this ) 
        {
            // initialise the screen for the current game state
            if( state == -9 ) 
            {
                // State -9 opens this layout and then leaves no current screen, so enterState is
                // skipped.
                GameScreen2.getInstance().setupLayout( (short) 41, (short) -1, (short) -1, (short) 2, (short) -1 );
                setScreen( null );
            }
            else if( -6 <= state && state <= -2 ) 
            {
                setScreen( MapScene.getInstance() );
            } 
            else if( state >= 0 && state <= 9 ) 
            {
                setScreen( GameScreen2.getInstance() );
            }
            // States other than -9, -6..-2 and 0..9 keep the screen already set. enterState runs
            // on whichever screen is current.
            if( currentScreen != null ) 
            {
                currentScreen.enterState();
            }
        }
    }
    
    public final void releaseImages( long timer ) throws Exception
    {
    	synchronized( this ) 
        {
    		 // Checked before the state changes, so images 0 and 1 are dropped when leaving a
    		 // state in 0..9. loadImage loads them again on next use.
    		 if( state >= 0 && state <= 9 ) 
             {
                images[ 1 ] = null;
                images[ 0 ] = null;  
             }
             if( currentScreen != null ) 
             {
                 // The outgoing screen is told to leave before updateScreen picks the new one.
                 currentScreen.leaveState();
             }
             System.gc();
    	}
    }
    
    /**
     * Пошагово загружает ресурсы игры: спрайты, меню, шрифты, тексты и коды клавиш.
     * Вызывается на каждом кадре; номер шага берётся из <code>loadStep</code>.
     * @param timer - текущий системный таймер.
     */
    protected final void loadResources( long timer ) throws Exception
    {
        synchronized( this ) 
        {
            if( state == -8 ) 
            {
                // The splash stays for at least 2500 ms from entering state -8.
                if( timer - stateStartTime >= 2500L ) 
                {
                	nextState = -7;
                } 
            } 
            else if( state == -7 ) 
            {
                DataInputStream in = null;
                
                switch( loadStep ) 
                {
                    // Загружает данные спрайтов.
                    case 1 :                   
                        in = GameCanvas.openResource( "chars.img" );
                        final short charCount = in.readShort();
                        glyphImageIndex = readBytes( in, charCount );
                        glyphOffsetX = readBytes( in, charCount );
                        glyphOffsetY = readBytes( in, charCount );
                        glyphWidths = readShorts( in, charCount );
                        glyphHeights = readShorts( in, charCount );
                        offscreenImage = 0;
                        for( int i = 0; i < charCount; i++ ) 
                        {
                            offscreenImage = ( short ) Math.max( offscreenImage, glyphImageIndex[ i ] );
                        }
                        // Создает массив изображений с местом для внеэкранного буфера в конце.
                        images = new Image[ ( offscreenImage += 2 ) + 1 ];
                        
                        final int largestSpriteSize = 160;
                		// 160 x 160 matches offscreenBounds, which setClipRect and clipRect use
                		// when given offscreenGraphics. Change both together.
                		images[ offscreenImage ] = Image.createImage( largestSpriteSize, largestSpriteSize );
                        offscreenGraphics = loadImage( offscreenImage ).getGraphics();
                        // charStart gives, for each composite sprite, its first index into
                        // charSequence. Each run of parts there ends at a negative entry, and
                        // drawComposite and getSpriteBounds stop on it.
                        charStart = readShorts( in, in.readShort() );
                        final int spriteImageCount = in.readShort();
                        charSequence = readShorts( in, spriteImageCount );
                        charOffsetX = readBytes( in, spriteImageCount );
                        charOffsetY = readBytes( in, spriteImageCount );
                    
                    	break;
                    // Загружает настройки.
                    case 2 :
                        GameScreen2.loadSettings();
                    	break;
                     
                    // Загружает файл игрового меню "menu.def".
                    case 3 :
                        in = GameCanvas.openResource( "menu.def" );
                        // menu.def holds a menu block, then five option blocks and three value
                        // blocks, each preceded by a signed short length.
                        GameScreen2.menuData = readBytes( in, in.readShort() );
                        GameScreen2.optionData = new byte[ 5 ][ ];
                        GameScreen2.optionValues = new byte[ 3 ][ ];
                        for( int i = 0; i < 5; i++ ) 
                        {
                            GameScreen2.optionData[ i ] = readBytes( in, in.readShort() );
                        }
                        for ( int i = 0; i < 3; i++ ) 
                        {
                            GameScreen2.optionValues[ i ] = readBytes( in, in.readShort() );
                        }
                        
                    	break;
                    // Инициализирует слоты.
                    case 4 :  
                        slotFlags = new byte[ 8 ];
                        slotScores = new short[ 8 ];
                        for ( short i = 0; i < slotFlags.length; i++ ) 
                        {
                            // All eight slots start with flag 1 and score 700.
                            slotFlags[ i ] = 1;
                            slotScores[ i ] = 700;
                        }
                        // Sound 3 has no alert type, so this only queues it. It plays from paint
                        // once soundPlayAfter has passed.
                        GameCanvas.playSound( 3 );
                    	break;
                    case 5 :
                    case 6 :
                        // Загружает ресурсы шрифтов из файлов шрифтов.
                        int fontIndex = loadStep - 5;
                        // Font f uses image 3 + f. If that image fails to load, the font's metric
                        // arrays stay null.
                        if( loadImage( 3 + fontIndex ) != null ) 
                        {
                            in = GameCanvas.openResource( "fnt" + fontIndex + ".def" );
                            // A font file holds an unsigned glyph count, three per-glyph byte
                            // arrays, then the height, space width and trim bytes.
                            final int glyphCount = in.readUnsignedByte();
                            fontOffsetX[ fontIndex ] = readBytes( in, glyphCount );
                            fontOffsetY[ fontIndex ] = readBytes( in,  glyphCount );
                            fontAdvance[ fontIndex ] = readBytes( in, glyphCount );
                            fontHeight[ fontIndex ] = in.readByte();
                            fontSpaceWidth[ fontIndex ] = in.readByte();
                            fontTrim[ fontIndex ] = in.readByte();
                        }
                     break;
                    // Загружает текстовые данные.
                    case 7 :
                        in = GameCanvas.openResource( "text0.str" );
                        // Lengths are read unsigned, allowing up to 65535 offsets and 65535 bytes.
                        textOffsets = readShorts( in, in.readUnsignedShort() );
                        textData = readBytes( in, in.readUnsignedShort() );
                    	break;
                    // Загружает коды клавиш телефона.
                    case 8 :
                        // 45 bytes: three key codes for each of the 15 key groups.
                        keyMap = readBytes( in = GameCanvas.openResource( "SimM65.key" ), 45 );
                    	break;
                    case 9 :
                        // Освобождает изображение заставки.
                    	images[ 0 ] = null;
                        loadImage( 2 );
                     break;
                    // Загружает таблицу рекордов.
                    case 10 :
                        GameScreen2.loadHighScores();
                    	break;
                    case 11:
                        System.gc();
                    	break;
                    	
                    case 12:
                        // Ресурсы загружены; переход в состояние 0.
                        nextState = 0;
                    break;
                    default:
                    break;
                }
                // Each step opens at most one stream. A read failure throws past this close into
                // paint, which drops it. Render is then skipped, so loadStep does not advance and
                // the same step runs again on the next paint.
                if( in != null ) 
                {
                    in.close();
                }
                requestRedraw();
                // While loading, the current screen gets no update calls.
                return;
            }
            if( currentScreen != null ) 
            {
                currentScreen.update();
            }
        }
    }
    
    /**
     * Метод <code>paint</code> предназначен для рисования текущего состояния холста.
     * @param g  - текущий объект графики экрана;
     */
    protected void paint( Graphics g ) 
    {
        synchronized( this ) 
        {
            // Any exception ends this frame with nothing reported. If render itself threw,
            // needsRedraw stays set.
            try 
            {             
                // Sounds queued by playSound start here, at the beginning of each paint.
                playPendingSound();
                final long timer = System.currentTimeMillis(); 
                // Проверка, отображается ли на экране меню.
                if( overlay != null ) 
                {
                    if( overlayActive ) 
                    {  
                        updateMenuInput();
                        renderMenu( g );
                        return;
                    } 
                    else { // Закрывает наложение.
                        // The overlay has finished, because updateMenuInput cleared overlayActive
                        // after a choice. The choice is applied once, the overlay dropped and the
                        // screens reset, and this frame draws nothing else.
                        overlay.applySelection();
                        overlay = null;
                        GameScreen.resetAll();
                        return;
                    }
                }
        
                updateKeyCombo();
               
                if( nextState != -1 ) 
                {
                	// releaseImages still sees the old state, so it frees images when leaving
                	// states 0..9. updateScreen after it sees the new state.
                	releaseImages( timer );
                    state = nextState;
                    stateStartTime = timer;
                    updateScreen( timer );
                    // Cleared after updateScreen, so a nextState set during enterState is
                    // overwritten.
                    nextState = -1;
                    GameScreen.resetAll();
                }
                // Runs before render so that loading step N is done before render advances
                // loadStep.
                loadResources( timer );
                
                // Выполняет рендеринг экрана на телефоне.
                if( needsRedraw ) 
                {
                    render( g, timer );
                    needsRedraw = false;
                }
            } 
            catch ( Exception e ) 
            {
            }
        }
    }
    
    /**
     * Открывает ресурс из .jar-файла.
     * 
     * @param path - строка пути к файлу;
     * @return <code>DataInputStream</code> для чтения ресурса.
     */
    protected static final DataInputStream openResource( String path )
    {
        // The leading slash makes the path relative to the JAR root. A missing resource gives a
        // null stream, so the first read throws a NullPointerException, which paint catches.
        return new DataInputStream( GameCanvas.getInstance().getClass().getResourceAsStream( "/" + path ) );
    }
      
    /**
     * Считывает в память заданный массив байтов, содержащий данные из потока ввода.
     * 
     * @param in - <code>DataInputStream</code>, из которого читаются данные;
     * @param size - размер байтового массива;
     * 
     * @return массив байтов определенного размера.
     */
    protected static byte[] readBytes(  DataInputStream in, int size ) throws Exception
    {
        byte[] bytes = new byte[ size ];
        // readFully throws EOFException if the stream ends before size bytes. A negative size
        // fails when the array is created.
        in.readFully( bytes );
        return bytes;
    }
    
    /**
     * Считывает в память заданное число 16-разрядных значений из потока.
     * 
     * @param in - <code>DataInputStream</code>, из которого считываются данные.;
     * @param size - размер (положительное число) короткого массива, который будет возвращен.;
     * @return массив коротких данных определенной величины.
     */
    protected static short[] readShorts( final DataInputStream in, final int size ) throws Exception
    {
        short[] shorts = new short[ size ];
        for ( int i = 0; i < size; i++ ) 
        {
            // Reads big-endian 16-bit values, as DataInputStream does.
            shorts[ i ] = in.readShort();
        }
        return shorts;
    }
    
    /**
     * Обновляет анимацию раскрытия меню и обрабатывает выбор левой или правой клавишей.
     */
    protected static final void updateMenuInput() 
    {
    	// menuState[8] counts the opening animation from 0 to 5. Each frame below 5 adds one and
    	// sets menuState[9] so renderMenu draws the frame. A menu layout with text id -1 skips the
    	// animation.
    	if( menuState[8] < 5 && ( menu[ 0 ] != -1 ) ) 
    	{
            menuState[8]++;
            menuState[9] = 1;
            requestRedraw();
        } 
    	else if( menuState[10] != -1 ) 
    	{
            // A soft key was chosen. Clearing overlayActive makes the next paint call
            // applySelection.
            overlayActive = false;
            // menuState[10] 0 and -2 return menuState[6], 1 returns menuState[7], and anything
            // else returns -1.
            menuSelection = ( byte ) ( menuState[10] == 0 ?  menuState[6] :( ( menuState[10] == 1 ) ? menuState[7] : 
            		( ( menuState[10] == -2 ) ?  menuState[6] : ( short ) -1 ) ) );    
        } 
    	else 
    	{
            updateScroll( menu );
            // Groups 0 and 1 pick the left and right choice, but only when that choice has a label
            // (menuState[4] or [5] not -1). The key is used up, so one press selects once.
            if( keyDown[ 0 ] && ( menuState[4] != -1 ) )
            {
                menuState[10] = 0;
                keyDown[ 0 ] = false;
            } 
            else if( keyDown[ 1 ] && ( menuState[5] != -1 ) ) 
            {
                menuState[10] = 1;
                keyDown[ 1 ] = false;
            }
        }
    }
    
    /**
     * Выводит меню на экран; пока меню раскрывается, рисуется только его рамка.
     * 
     * @param g - <code>Graphics</code> экземпляр текущего объекта;
     */
    protected static final void renderMenu( Graphics g ) 
    {
        // The frame is drawn only when menuState[9] asks for it or GameScreen.pending is set. The
        // text panel below is drawn whenever it is marked.
        if( menuState[9] == 1 || GameScreen.pending ) 
        {
            final boolean scrollingMenu = menuState[  8 ] == 5;
            final boolean collapsingMenu = !scrollingMenu;
            // While opening, width and height scale by menuState[8] / 5, so a 100 px wide menu is
            // 40 px wide at frame 2. The box stays centred on menuState[0], menuState[1].
            final int menuWidth = collapsingMenu ? menuState[ 2 ] * menuState[  8 ] / 5 : menuState[ 2 ], 
                    menuHeight = collapsingMenu ? menuState[ 3 ] * menuState[ 8 ] / 5 : menuState[ 3 ], 
                            menuX = menuState[ 0 ] - ( menuWidth >> 1 ), menuY = menuState[ 1 ] - ( menuHeight >> 1 ), outerBounds[] = makeRect( menuX - 1, menuY - 1, menuX + menuWidth + 1, menuY + menuHeight + 1 ), 
                            innerBounds[] = makeRect( menuX,  menuY, menuX + menuWidth, menuY + menuHeight ); 
            // The outer rect is one pixel larger on every side, so filling it light and the inner
            // one dark leaves a 1 px border.
            setClipRect( g, outerBounds );
            g.setColor( 0xFFFFFD );
            g.fillRect( outerBounds[ 0 ], outerBounds[ 1 ], width( outerBounds ), height( outerBounds ) );
            g.setColor( 0x000004 );
            g.fillRect( innerBounds[ 0 ], innerBounds[ 1 ], width( innerBounds ), height( innerBounds ) );
            if( collapsingMenu ) {       
                return;
            }
            // Soft key labels: menuState[4] at bottom left, menuState[5] at bottom right. Id -1
            // draws nothing.
            drawTextSegment( g, 0, menuState[ 4 ], innerBounds[ 0 ] + 4, innerBounds[ 3 ] - 1, Graphics.LEFT | Graphics.BOTTOM, innerBounds );
            drawTextSegment( g, 0, menuState[ 5 ], innerBounds[ 2 ] - 4, innerBounds[ 3 ] - 1, Graphics.BOTTOM | Graphics.RIGHT, innerBounds );
            // The frame is done and is not redrawn until menuState[9] is set again.
            menuState[ 9 ] = 0;
        }
        drawTextPanel( g, menu );
        GameScreen.pending = false;
    }
    
    /**
     * Возвращает псевдослучайно сгенерированное значение в диапазоне от <code>lowerBound</code> к <code>upperBound</code>
     * @param lowerBound   - наименьшее допустимое значение;
     * @param upperBound   - наибольшее допустимое значение;
     * @return псевдослучайное значение, которое находится в пределах <code>lowerBound</code> и <code>upperBound</code>.
     */
    protected static final int randomInt( int lowerBound, int upperBound ) 
    {
        // Clearing the sign bit keeps the remainder non-negative, so the result lies in
        // lowerBound..upperBound inclusive. randomInt(3, 5) is 3 + n % 3. lowerBound must not be
        // above upperBound.
        return lowerBound + ( random.nextInt() & 0x7FFFFFFF ) % ( upperBound - lowerBound + 1 );
    }
    
    /**
     * Загружает изображение из ресурсов, если оно не было загружено ранее.
     * @param index - позиция в массиве изображений для загрузки;
     * @return изображение, либо <code>null</code>, если его не удалось загрузить.
     */
    protected static final Image loadImage( int index ) 
    {
        if( images[ index ] == null ) 
        {
            try 
            {
                // Image N comes from /N.png. On failure the slot stays null, null is returned, and
                // the next call tries again. index must be below images.length, which is 2 until
                // loading step 1.
                images[ index ] = Image.createImage( "/" + index + ".png" );
            } 
            catch( Exception e ) 
            {
            }
        }
        return images[ index ];
    }
    
    /**
     * Рисует указанное изображение на экране.
     * @param g  - текущий объект графики экрана;
     * @param imageID   - индекс изображения;
     * @param xPos  - x координата для выравнивания изображения;
     * @param yPos  - y координата для выравнивания изображения;
     * @param align   - флаги выравнивания относительно X, Y координат;
     * @param clipBounds - границы отсечения.
     */
    protected static final void drawImageAligned( Graphics g, int imageID, int xPos, int yPos, int align, int[] clipBounds ) 
    {
        if( imageID == -1 ) 
        {
            return;
        }
        final Image image = loadImage( imageID );
    if( !setClipRect( g, clipBounds )) { 
        return;
    }
    final int imgWidth = image.getWidth(), imgHeight = image.getHeight();
    xPos += alignX( imgWidth, align );
    yPos += alignY( imgHeight, align );
    // Narrows the clip to the image's own rectangle inside clipBounds.
    if( !clipRect( g, intersectRect( clipBounds, makeRect( xPos, yPos, xPos + imgWidth, yPos + imgHeight ), null ) )) { 
        return;
    }
    
    // isEmpty counts a zero-width overlap with the surface as non-empty, so the clip can still end
    // up empty. This check skips the draw in that case.
    if( g.getClipWidth() > 0 ) {
            g.drawImage( image, xPos, yPos, 0 );
    }
    }
    
    /**
     * Рисует определенный спрайт.
     * 
     * @param g  - текущий объект графики экрана;
     * @param charID - отображаемый спрайт;
     * @param xPos  - x-координата спрайта;
     * @param yPos - y-координата спрайта;
     * @param align - флаги выравнивания;
     * @param clipBounds - границы отсечения.
     */
    protected static final void drawSprite( Graphics g, int charID, int xPos, int yPos, int align, int[] clipBounds ) 
    {
        if(charID == -1)
        {
            return;
        }
        drawSpriteAt( g, glyphImageIndex[ charID ], glyphOffsetX[ charID ], glyphOffsetY[ charID ], glyphWidths[ charID ], glyphHeights[ charID ],
                         xPos, yPos, align, clipBounds);
    }
    
    /**
     * Рисует спрайт в заданной позиции.
     * @param g - current screen's graphics object;
     * @param imgId - id of the image to draw from;
     * @param imgOffsetX - x offset of the sprite in the image.;
     * @param imgOffsetY - y offset of the sprite in the image;
     * @param imgWidth	width of the image to draw.;
     * @param imgHeight	height of the image to draw.;
     * @param xPos - raw x coord of the sprite to draw;
     * @param yPos - raw y coord of the sprite to draw;
     * @param align - alignment flags for the sprite;
     * @param clipBounds - clipping bounds to constrain the sprite within.
     */
    protected static final void drawSpriteAt( final Graphics g, final int imgId, final int imgOffsetX, final int imgOffsetY, final int imgWidth, final int imgHeight,
                                                    int xPos, int yPos, final int align, final int[] clipBounds ) 
    {
        if( !setClipRect( g, clipBounds ) ) { 
            return;
        }
        xPos += alignX( imgWidth, align );
        yPos += alignY( imgHeight, align );
        if( !clipRect( g, intersectRect( clipBounds, makeRect( xPos, yPos, xPos + imgWidth, yPos + imgHeight ), null ) )) { 
            return;
        }
        // The glyph is one cell of a larger image. The image is drawn shifted by the cell's
        // position so the cell lands at xPos, yPos, and the clip set above hides the rest of the
        // image. That is why a failed clip returns before drawing.
        g.drawImage( loadImage( imgId ), ( xPos - imgOffsetX ), ( yPos - imgOffsetY ), 0 );
    }
    
    /**
     * Рисует составной спрайт.
     * @param g - current screen's graphics object.;
     * @param id - id of the sprite to draw.;
     * @param xPos - raw x coord of the sprite to draw.;
     * @param yPos - raw y coord of the sprite to draw.;
     * @param flags - transformation flags for the sprite (1 - mirrored).;
     * @param align - alignment flags for the sprite, or -1 for none.;
     * @param clipBounds - clipping bounds to constrain the sprite within.
    */
   protected static final void drawComposite( Graphics g, int id, int xPos, int yPos, int flags, int align, int[] clipBounds  )
    {
	if(id == -1)
            return;
        // Границы спрайта для выравнивания
        int[] bounds = makeRect( 0, 0, 0, 0 );
        // With align -1, bounds stays all zero, so parts are placed at their raw offsets from xPos
        // and yPos.
        if( align != -1 ) 
        {
            bounds = getSpriteBounds( id, flags );
            xPos += alignX( width( bounds ), align );
            yPos += alignY( height( bounds ), align );
        }
        // Рисует части спрайта по очереди.
        for( int charID, idx = charStart[ id ]; ( charID = charSequence[ idx ] ) >= 0; idx++ ) 
        {
            // The clip is reset for every part because clipRect below only narrows it.
            if( !setClipRect( g, clipBounds )) { 
                return;
            }
            final int charWidth = glyphWidths[ charID ], charHeight = glyphHeights[ charID ];
            // Only glyphs above 43 are drawn from a mirrored image. Lower ones keep their own
            // image, and only their position is flipped.
            final int mirror = ( charID > 43 ) ? flags : 0;
            int xPosCenter = xPos;
            if( flags == 1 )
            {
            	// Mirroring reflects each part about xPos. A part at offset 4 with width 10 covers
            	// xPos+4..xPos+14 unmirrored. Here xPosCenter = xPos - 18, so it covers
            	// xPos-14..xPos-4.
            	xPosCenter -= charWidth + ( charOffsetX[ idx ] << 1 );
            }
            xPosCenter -= bounds[ 0 ];
            final int xPosBound;
            if( mirror == 1 ) 
            {
                // The image after the glyph's own is read as its horizontal mirror, so the cell's
                // x is measured from that image's right edge. The width used is that of the
                // original image.
                xPosBound = xPosCenter - ( loadImage( glyphImageIndex[ charID ] ).getWidth() - glyphOffsetX[ charID ] - charWidth );
            } else 
            {
                xPosBound = xPosCenter - glyphOffsetX[ charID ];
            }
            final int yPosTop = yPos - bounds[ 1 ];
            final int yPosBound = yPosTop - glyphOffsetY[ charID ];
            if( clipRect( g, intersectRect( clipBounds, 
                    makeRect(  ( xPosCenter + charOffsetX[ idx ] ), ( yPosTop + charOffsetY[ idx ] ), ( xPosCenter + charOffsetX[ idx ] + charWidth ), 
                            ( yPosTop + charOffsetY[ idx ] + charHeight ) ), null ) )) 
            {
                   g.drawImage( loadImage( glyphImageIndex[ charID ] + mirror ), ( xPosBound + charOffsetX[ idx ] ), ( yPosBound + charOffsetY[ idx ] ), 0 );
            }
        }
    }
    
    /**
     * Рисует полосу прокрутки.
     * @param g - current screen's graphics object;
     * @param relativeBounds - bounds of the scroll bar relative to the canvas;
     * @param contentHeight - total content height;
     * @param visibleHeight - visible height;
     * @param scrollOffset - current scroll position.
     */
    protected static final void drawScrollBar( final Graphics g, final int[] relativeBounds, final int contentHeight, final int visibleHeight, final int scrollOffset ) 
    {
        // Nothing is drawn when all content fits. This also keeps the divisor below positive.
        if( visibleHeight >= contentHeight ) 
        {
            return;
        }
        setClipRect( g, relativeBounds );
        g.setColor( 0x212021 );
        g.fillRect( relativeBounds[ 0 ], relativeBounds[ 1 ], width( relativeBounds ), height( relativeBounds ) );
        g.setColor( 0xFFFFFD );
        // The thumb is 10 px tall and moves over height - 10 px as scrollOffset goes from 0 to
        // contentHeight - visibleHeight. For a 138 px bar with 200 px of content and 100 visible,
        // offset 50 puts it at 50 * 128 / 100 = 64.
        g.fillRect( relativeBounds[ 0 ], relativeBounds[ 1 ] + ( ( scrollOffset * ( height( relativeBounds ) - 10 ) / ( contentHeight - visibleHeight ) ) ), width( relativeBounds ), 10 );
    }
    
    /**
     * Отображает строку текстовых ресурсов указанным шрифтом.
     * @param g - current screen's graphics object;
     * @param font - font to draw the string in;
     * @param id - id of the text to draw;
     * @param xPos - x coord of the string to draw;
     * @param yPos - y coord of the string to draw;
     * @param align - alignment flags of the string;
     * @param clipBounds - clipping bounds to constrain the string to.
     */
    protected static final void drawTextSegment( Graphics g, int font, int id, int xPos, int yPos, int align, int[] clipBounds ) 
    {
        if( id == -1 ) 
        {
            return;
        }
        // String id ends where id + 1 begins.
        drawEncodedText( g, font, textData, textOffsets[ id ], textOffsets[ id + 1 ], xPos, yPos, align, clipBounds );
    }
    
    /**
     * Отображает данную строку указанным шрифтом.
     * 
     * @param g - current screen's graphics object.;
     * @param font - font to draw the string in.;
     * @param text - Text to draw.;
     * @param xPos - x coord of the string to draw;
     * @param yPos - y coord of the string to draw;
     * @param align - alignment flags of the string;
     * @param clipBounds - clipping bounds to constrain the string to
    */
    protected static final void drawString( Graphics g, int font, String text, int xPos, int yPos, int align, int[] clipBounds ) 
    {
        final byte[] textBytes = encodeText( text );
        drawEncodedText( g, font, textBytes, 0, textBytes.length, xPos, yPos, align, clipBounds );
    }
    
    /**
     * Рисует текст в кодировке приложения.
     * 
     * @param g	- current screen's graphics object;
     * @param font	- font to draw the string in;
     * @param text	- text to draw
     * @param startIndex	- starting index of the text to draw;
     * @param endIndex	- end index of the text to draw;
     * @param xPos	- x coord of the string to draw;
     * @param yPos	- y coord of the string to draw;
     * @param align - alignment flags of the string;
     * @param clipBounds	- clipping bounds to constrain the string to.
     */
    protected static final void drawEncodedText( Graphics g, int font, byte[] text, int startIndex, int endIndex, int xPos, int yPos, int align, int[] clipBounds ) 
    {
        // The whole run is measured first so alignment uses its full width. Glyphs are then drawn
        // left to right with style 0.
        final int textWidth = measureText( font, text, startIndex, endIndex );
        xPos += alignX( textWidth, align );
        yPos += alignY( fontHeightOf( font ), align );
        for( int i = startIndex; i < endIndex; i++ ) 
        {
            xPos += drawGlyph( g, font, text[ i ], xPos, yPos, 0, clipBounds );
        }
    }
    
    /**
     * Вычисляет границы составного спрайта.
     * 
     * @param id
     *            - id спрайта;
     * @param flags
     *            - 1, если спрайт отражён по горизонтали;
     * @return границы спрайта.
     */
    protected static int[] getSpriteBounds( int id, int flags ) 
    {        
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        
        for( int i = charStart[ id ]; charSequence[ i ] >= 0; i++ ) 
        {
            minX = Math.min( minX, charOffsetX[ i ] );
            minY = Math.min( minY, charOffsetY[ i ] );
            maxX = Math.max( maxX, charOffsetX[ i ] + glyphWidths[ charSequence[ i ] ] );
            maxY = Math.max( maxY, charOffsetY[ i ] + glyphHeights[ charSequence[ i ] ] );
        }
        // Mirroring negates and swaps the x range: parts spanning 2..12 give -12..-2, which
        // matches how drawComposite reflects them.
        return flags == 1 ? makeRect( -maxX, minY, -minX, maxY ) : makeRect( minX, minY, maxX, maxY );
    }
    
    /**
     * Вычисляет горизонтальное смещение объекта заданной ширины по флагам выравнивания
     * <code>Graphics.HCENTER</code> и <code>Graphics.RIGHT</code>.
     * 
     * @param width
     *            - ширина объекта;
     * @param align
     *            - флаги выравнивания.
     * @return смещение
     * 
     */
    protected static final int alignX( int width, int align ) 
    {
        // HCENTER is tested first. width must not be negative. A width of 11 centred shifts by -5.
        if( ( align & Graphics.HCENTER ) == Graphics.HCENTER ) 
        {
            return -( width >>> 1 );
        } 
        else if( ( align & Graphics.RIGHT ) == Graphics.RIGHT ) 
        {
            return -width;
        }
        return 0;
    }

    /**
     * Вычисляет вертикальное смещение объекта заданной высоты по флагам выравнивания
     * <code>Graphics.VCENTER</code> и <code>Graphics.BOTTOM</code>.
     * 
     * @param height
     *            - высота объекта;
     * @param align
     *            - флаги выравнивания.
     * @return смещение
     * 
     */
    protected static final int alignY( int height, int align ) {
        if( ( align & Graphics.VCENTER ) == Graphics.VCENTER ) 
        {
            return -( height >>> 1 );
        } 
        else if( ( align & Graphics.BOTTOM ) == Graphics.BOTTOM ) 
        {
            return -height;
        }
        return 0;
    }

    /**
     * Устанавливает указанный клип bounds для данного графического объекта.
     * 
     * @param g
     *            - current screen's graphics object;
     * @param clip
     *            - clipping bounds to set;
     * @return <code>true</code>, если установка клипа не привела к пустой границе;
     *         <code>false</code> в противном случае.
     * 
     */
    protected static final boolean setClipRect( Graphics g, int[] clip ) {
        // Replaces the clip. It returns false and leaves the clip unchanged when clip has no width
        // or height or lies wholly outside the surface. The surface is the off-screen image when g
        // is offscreenGraphics, otherwise the screen.
        if( isEmpty( intersectRect( clip, g == offscreenGraphics ? offscreenBounds : screenBounds, null ) )
         || width( clip ) < 1 || height( clip ) < 1 ) 
        {
            return false;
        }
        g.setClip( clip[ 0 ], clip[ 1 ], width( clip ), height( clip ) );
        return true;
    }
    
    /**
     * Сужает текущую область отсечения графического объекта до указанных границ.
     * 
     * @param g
     *            - графический объект, к которому следует применить клип;
     * @param clip
     *            - clip для применения;
     * @return <code>true</code>, если установка клипа не привела к пустой границе,
     *          <code>false</code> в противном случае.
     * 
     */
    protected static final boolean clipRect( Graphics g, int[] clip ) 
    {
        if( isEmpty( intersectRect( clip, g == offscreenGraphics ? offscreenBounds : screenBounds, null ) ) 
        || ( width( clip ) < 1 ) || ( height( clip ) < 1 ) ) 
        {
            return false;
        }
        // Graphics.clipRect intersects with the current clip, so callers set a base clip with
        // setClipRect first.
        g.clipRect( clip[ 0 ], clip[ 1 ], width( clip ), height( clip ) );
        return true;
    }
    
    /**
     * Проверяет, пуст ли прямоугольник <code>rect</code>: его левая координата больше правой
     * или верхняя больше нижней.
     * 
     * @param    rect   - прямоугольник для проверки.
     * @return   <code>true</code>, если прямоугольник пуст,
     *           <code>false</code> в противном случае.
     */
    protected static final boolean isEmpty( int[] rect ) 
    {
        // Equal edges do not count as empty, so a zero-width rectangle passes here.
        return rect[ 0 ] > rect[ 2 ] || rect[ 1 ] > rect[ 3 ];
    }
    
    /**
     * Возвращает ширину <code>rect</code>.
     * 
     * @param    rect   - прямоугольник, для которого возвращается ширина.
     * @return   ширина <code>rect</code>.
     */
    protected static final int width( int[] rect ) 
    {
        return rect[ 2 ] - rect[ 0 ];
    }
    
    /**
     * Возвращает высоту <code>rect</code>.
     * 
     * @param    rect   - прямоугольник, для которого возвращается высота.
     * @return   Высота <code>rect</code>.
     */
    protected static final int height( int[] rect ) 
    {
        return rect[ 3 ] - rect[ 1 ];
    }
    
        
    /**
     * Возвращает X-центр <code>rect</code>.
     * 
     * @param    rect   - прямоугольник, для которого вычисляется X центр.
     * @return   The  X-центр <code>rect</code>.
     */
    protected static final int centerX( int[] rect ) 
    {
        return ( ( rect[ 2 ] + rect[ 0 ] ) >> 1 );
    }
    
    /**
     * Возвращает Y-центр <code>rect</code>.
     * 
     * @param    rect   - прямоугольник, для которого вычисляется Y центр.
     * @return   Y-центр <code>rect</code>.
     */
    protected static final int centerY( int[] rect ) 
    {
        return ( ( rect[ 3 ] + rect[ 1 ] ) >> 1 );
    }
    
    /** 
    * <p>Создает прямоугольник по двум противоположным углам, упорядочивая координаты.</p> 
    * @param x0   - x первого угла.
    * @param y0   - y первого угла.
    * @param x1   - x второго угла.
    * @param y1   - y второго угла.
    * @return   прямоугольник { левая, верхняя, правая, нижняя }.
    */
    protected static final int[] makeRect(int x0, int y0, int x1, int y1) 
    {
        int left = ( x0 < x1 ) ? x0 : x1;
        int top = ( y0 < y1 ) ? y0 : y1;
        int right = ( x0 > x1 ) ? x0 : x1;
        int bottom = ( y0 > y1 ) ? y0 : y1;
        // Rectangles are {left, top, right, bottom} with right and bottom exclusive, since width()
        // and height() subtract them.
        return new int[]{ left, top, right, bottom };
    }
    
    /**
     * Сдвигает прямоугольник <code>rect</code> на <code>x</code> по горизонтали
     * и на <code>y</code> по вертикали.
     * 
     * @param rect
     *            - rectangle to offset;
     * @param x
     *            - смещение в направлении x;
     * @param y
     *            - смещение в направлении y;
     * @param result
     *            - массив для результата или <code>null</code>.
     */
    protected static final int[] offsetRect( int[] rect, int x, int y, int[] result ) 
    {
        if( result == null ) 
        {
            result = new int[ 4 ];
        }
        // Each slot reads only its own input slot, so result may be rect itself.
        result[0] = rect[ 0 ] + x;
        result[2] = rect[ 2 ] + x;
        result[1] = rect[ 1 ] + y;
        result[3] = rect[ 3 ] + y;
        return result;
    }
    
    /**
     * Возвращает пересечение двух прямоугольников <code>rect1</code> и <code>rect2</code>.
     * 
     * @param    rect1   - 1-й прямоугольник;
     * @param    rect2   - 2-й прямоугольник;
     * @param    rect  - прямоугольник, в котором сохраняется результат, или <code>null</code>.
     * @return прямоугольник с пересечением; если они не пересекаются, он будет пустым.
     */
    protected static int[] intersectRect( int[] rect1, int[] rect2, int[] rect ) 
    {
        if( rect == null) 
        {
            rect = new int[ 4 ];
        }
        // result may be rect1 or rect2 for the same reason. Rectangles that do not overlap give
        // left > right or top > bottom, which isEmpty reports.
        rect[0] = Math.max( rect1[0], rect2[0] );
        rect[1] = Math.max( rect1[1], rect2[1] );
        rect[2] = Math.min( rect1[2], rect2[2] );
        rect[3] = Math.min( rect1[3], rect2[3] );
        return rect;
    }   
    
    /**
     * Определяет знак целого числа <code>val</code>.
     * 
     * @param val   - входное целое число.
     * @return 1, если целое положительное, -1, если число отрицательное,
     *         или 0, если входной результат равен нулю.
     */
    protected static final int sign( int val ) 
    {
       return ( val > 0 ? 1 : - ( val < 0 ? 1 : 0 ) );
    }
    
    /**
     * Находит положительный остаток <code>value/cycle</code>; 
     * В отличие от стандартной функции деления по модулю, отрицательные входы будут отображаться циклически в положительное значение.
     * 
     * @param value   - число для вычисления модуля.
     * @param cycle   - модуль.
     * @return результат операции по модулю.
     */
    protected static final short positiveMod( int value, int cycle ) 
    {
        if( value >= 0 ) 
        {
            return ( short ) ( value % cycle );
        }
        // For value -1 and cycle 5 this gives 5 - 1 = 4. For -5 it gives 5, which the next line
        // turns into 0. cycle must be positive, and the result is cut to a short.
        final short mod = ( short ) ( cycle - ( -value % cycle ) );
        return ( short ) ( mod == cycle ? 0 : mod );
    }
    
    /**
     * Возвращает сдвиг по горизонтали после символа <code>c</code> (отрицательные коды - пробел).
     * 
     * @param    font   - шрифт.
     * @param    c   - код символа.
     * @return    Сдвиг в пикселях.
     */
    protected static final int glyphAdvance( int font, int c ) 
    {
        // All negative codes (space -1, newline -2, tab -3) advance by the space width. The
        // advance is width + 1 - trim, so width 6 with trim 2 gives 5.
        return  ( c < 0 ? fontSpaceWidth[ font ] : fontAdvance[ font ][ c ] ) 
                + 1 - fontTrim[ font ];
    }
    
    /**
     * Рисует символ <code>c</code> шрифтом <code>font</code> в точке <code>x, y</code>
     * и возвращает сдвиг до следующего символа.
     * 
     * @param c    - Код символа.
     * @param x    - Начальная X-координата.
     * @param y    - Начальная Y-координата.
     * @param style   - флаги выравнивания.
     * @param    clip   - границы отсечения.
     * @return    Сдвиг до следующего символа.
     */
    protected static final int drawGlyph( Graphics g, int font, int c, int x, int y, int style, int[] clip ) 
    {
        // Negative codes draw nothing but still return the space advance.
        if( c >= 0 ) 
        {
            x += alignX( fontAdvance[ font ][ c ], style );
            y += alignY( fontHeightOf( font ), style );
            if( setClipRect( g, clip ) && clipRect( g, intersectRect( makeRect( x += alignX( fontAdvance[ font ][ c ], style ), y, x + fontAdvance[ font ][ c ], y + fontHeightOf( font ) ), clip, null )) ) {
                // Font f's glyphs come from image 3 + f, and the clip limits the draw to one glyph
                // cell.
                g.drawImage( loadImage( 3 + font ), ( x - fontOffsetX[ font ][ c ] ), ( y - fontOffsetY[ font ][ c ] ), 0 );
            }
        }
        return glyphAdvance( font, c );
    }
    
    /**
     * Возвращает копию строки <code>id</code> из текстовых ресурсов.
     * 
     * @param id   - Идентификатор строки для извлечения.
     * @return    Закодированная строка, либо <code>null</code> при отрицательном <code>id</code>.
     */
    protected static byte[] getTextChunk( int id ) 
    {
        if( id < 0 ) 
        {
            return null;
        }
        // Returns a new copy, so callers can keep or change it without touching textData.
        byte[] temp = new byte[ getTextLength( id ) ];
        System.arraycopy( textData, textOffsets[ id ], temp, 0, getTextLength( id ) );
        return temp;
    }
    
    /**
     * Возвращает длину строки <code>id</code> в текстовых ресурсах.
     * 
     * @param id   - Идентификатор строки, для которой вычисляется длина.
     * @return    Длина строки с идентификатором <code>id</code>.
     */
    protected static final int getTextLength( int id ) 
    {
        // The last string runs to the end of textData. The others end at the next offset.
        return ( ( id == textOffsets.length - 1 ) ? textData.length : textOffsets[ id + 1 ] ) - textOffsets[ id ];
    }
    
    /** 
    * <p>Ширина, в пикселях, переданного массива <code>text</code>.</p> 
    * @param font - шрифт.
    * @param text   - текст для обмера.
    * @param startIndex  - Начальный индекс текста.
    * @param endIndex   - Конечный, exclusive, index of the text.
    * @return    Ширина указанного сегмента текста в пикселях.
    */
    protected static final int measureText( int font, byte[] text, int startIndex, int endIndex) 
    {
        int len = 0;    
        for (int i = startIndex; i < endIndex; i++) 
        {
            len += glyphAdvance(font, text[i]);
        }
        return len;
    }
    
    /**
     * Возвращает высоту шрифта <code>font</code>.
     * @param font - шрифт.
     * @return    Высота используемого шрифта;
    */
    protected static final int fontHeightOf( int font ) 
    {
        return fontHeight[ font ];
    }
    
    /**
     * Производит кодирование заданной строки текста <code>text</code> в кодировку приложения.
     * @param text - строка для кодирования.
     * @return текст в кодировке приложения.
     */
    protected static byte[] encodeText( final String text )
    {
        // One byte per character. A character that matches no table keeps byte 0.
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) 
        {
            boolean matched = false;
            final char c = text.charAt(i);
            // Whitespace gets the negative codes that glyphAdvance treats as the space width and
            // layoutText reads as wrap points (-1) and line ends (-2).
            if (c == ' ') 
            {
                bytes[i] = -1;
            } 
            else if (c == '\n') 
            {
                bytes[i] = -2;
            } 
            else if (c == '\t') 
            {
                bytes[i] = -3;
            } 
            else 
            {
                // Digits, A-Z and a-z map through text chunks 1, 2 and 3, indexed by distance from
                // the range start. 'C' takes entry 2 of chunk 2.
                for (int j = 0; j < charRangeStart.length; j++) 
                {
                    if (c >= charRangeStart[j] && c <= charRangeEnd[j]) 
                    {
                        matched = true;
                        bytes[i] = getTextChunk(charRangeImage[j])[c - charRangeStart[j]];
                        break;
                    }
                }    
                if (!matched) {
                    // Each character of this string maps by position to the same entry of text
                    // chunk 5. The next string does the same with chunk 4, and the punctuation
                    // string with chunk 0.
                    for ( int j=0; j < "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00b8\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff".length(); j++) {
                        if (c == "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00b8\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff".charAt(j)) 
                        {
                            matched = true;
                            bytes[i] = getTextChunk(5)[j];
                            break;
                        }
                    }
                }
                if (!matched) {
                    for (int j = 0; j < "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00a8\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df".length(); j++) 
                    {
                        if (c == "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00a8\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df".charAt(j)) 
                        {
                            matched = true;
                            bytes[i] = getTextChunk(4)[j];
                            break;
                        }
                    }
                }
                if (!matched) {
                    for (int j = 0; j < "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^".length(); j++) 
                    {
                        if (c == "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^".charAt(j)) 
                        {
                            bytes[i] = getTextChunk(0)[j];
                            break;
                        }
                    }
                }
            }
        }
        return bytes;
    }
       
    /**
     * Удаляет хранилище записей RMS, если оно существует.
     * 
     * @param storeName   - имя хранилища записей для удаления.
     */
    protected static final void deleteRecordStore( final String storeName ) {
        try 
        {
            if( recordStoreExists( storeName ) ) 
            {
                // Failures are ignored, and a missing store is skipped by the check above.
                RecordStore.deleteRecordStore( storeName );
            }
        } 
        catch ( RecordStoreException rsex ) 
        {            
        }
    }
    
    /**
     * Проверяет, существует ли хранилище записей RMS.
     * 
     * @param storeName   - имя искомого хранилища записей;
     * @return <code>true</code>, если хранилище с именем <code>storeName</code> существует,
     *         <code>false</code> в противном случае.
     */
    protected static final boolean recordStoreExists( String storeName )
    {
        boolean result = false;
        RecordStore rs = null;
        try 
        {
            // Passing false means opening never creates the store. A missing store throws and
            // gives false, and so does any other failure to open.
            rs = RecordStore.openRecordStore( storeName, false );
            result = true;
            if( rs != null ) 
            {
                rs.closeRecordStore();
            }
        } 
        catch ( Exception e ) 
        {
            result = false;
        }
        return result;
    }
    
    /**
     * Разбивает текст на строки по ширине заданных границ
     * и возвращает массив с раскладкой и параметрами панели.
     * @param text идентификатор текста;
     * @param bounds границы панели;
     * @param align информация выравнивания относительно границ;
     * @param background цвет фона панели;
     * @param scrollable прокрутка постранично;
     * @return массив раскладки.
     */
     protected static int[] layoutText( int text, int[] bounds, int align, int background, boolean scrollable ) 
     {
         // Устанавливает начальные значения layout 
         int    lineStart       = 0,
                lineEnd         = 0,
                breakPos        = 0,
                lineWidth       = 0,
                maxWidth        = 0,
                textEnd         = 0,
                index           = 0,
                width           = bounds[ 2 ] - bounds[ 0 ] - 8 - 2,
                height          = bounds[ 3 ] - bounds[ 1 ] - 4;
         // Header layout: [0] text id, [1] line count, [2] widest line, [3] line height, [4]
         // visible lines, [5]..[8] panel left, top, right and bottom, [9] scroll offset in px,
         // [10] largest scroll offset, [11] background, [12] align, [13] page scrolling, [14]
         // needs drawing, [15] index of the first line record. Each record is three ints. A text
         // line stores its start, end and width in textData. A slice of an inline graphic stores
         // -1, the packed graphic and a vertical offset.
         int out[] = new int[ 420 ];
         // цвет фона
         out[ 11 ] = background;
         out[ 0 ] = text;
         // fontHeightOf(0) % 1 is always 0, so the line height is the font height + 1.
         out[ 3 ] = fontHeightOf( 0 ) + ( 1 - fontHeightOf( 0 ) % 1 );
         // The inner height leaves out 4 px. A 100 px panel gives 96 px, which holds 9 visible
         // lines of 10 px.
         out[ 4 ] = height / out[ 3 ];     
         out[ 5 ] = bounds[ 0 ];
         out[ 7 ] = bounds[ 2 ];
         // Top and bottom are cut to whole lines around the panel centre. 9 lines of 10 px give an
         // offset of 45, so the text area is 90 px tall.
         final int textCenterY = ( bounds[ 3 ] + bounds[ 1 ] ) >> 1, offset = ( ( height / out[ 3 ] ) * out[ 3 ] ) >> 1;
         out[ 6 ] = textCenterY - offset;
         out[ 8 ] = textCenterY + offset;
         out[ 12 ] = align;
         out[ 14 ] = 1;
         out[ 13 ] = scrollable ? 1 : 0;
         // Records start after the 16-int header plus out[4] more slots. With 9 visible lines the
         // first record is at 25.
         out[ 15 ] = 15 + out[ 4 ] + 1;
         
         // Создает текст в массиве.
         if( out[ 0 ] != -1 ) 
         {
        	 index = out[ 15 ];
             lineStart = breakPos = lineEnd = textOffsets[ out[ 0 ] ];
             textEnd = textOffsets[ out[ 0 ] ] + getTextLength( out[ 0 ] );
             // % marks an inline graphic: the % byte, a type byte, two id bytes, then two more
             // bytes, six bytes in all.
             final byte symbol = encodeText( "%" )[ 0 ];
             
             while( lineEnd < textEnd ) 
             {
                 // Расширяет буфер при необходимости.
                 if( ( lineEnd - textOffsets[ out[ 0 ] ] ) > ( out.length - 3 ) ) 
                 {
                     // Doubles the record area and keeps the header.
                     final int[] newBuffer = new int[ out[ 15 ] + ( ( out.length - out[ 15 ] ) << 1 ) ];
                     System.arraycopy( out, 0, newBuffer, 0, out.length );
                     out = newBuffer;
                 }
                 
                 //Разбор управляющей последовательности или глифа.
                 final byte chtType = textData[ lineEnd ];
                 if( chtType == symbol ) 
                 {
                     lineEnd++;
                     // The id is built from two bytes taken as raw text codes: 10 * first +
                     // second.
                     final int id = 10 * textData[ lineEnd + 1 ] + textData[ lineEnd + 2 ];
                     final byte token = textData[ lineEnd ];
                     final int totalVOffset = token == encodeText( "S" )[ 0 ] ? glyphHeights[ id ] :( 
                    		 ( token == encodeText( "F" )[ 0 ] ) ? height( getSpriteBounds( id, 0 ) ) : 0 );
                    
                     
                     // Adds one record for each line height the graphic spans, each holding its
                     // offset i. A 25 px sprite on 10 px lines gives records at 0, 10 and 20, so
                     // some row can still show it after the first one scrolls away.
                     for( int i = 0; i <= totalVOffset; i += out[ 3 ] ) 
                     {
                         out[ index++ ] = -1;
                         // Packing: the type byte goes in bits 0-7, the id in 8-15, the fifth byte
                         // in 16-23 and the fourth in 24-31. drawTextPanel unpacks the same
                         // layout.
                         out[ index++ ] = token | ( id << 8 ) | ( textData[ lineEnd + 4 ] << 16 ) | ( textData[ lineEnd + 3 ] << 24 );                     
                         out[ index++ ] = i;
                         out[ 1 ]++;
                     }
                     lineWidth = 0;
                     lineEnd += 5;
                     lineStart = lineEnd;
                     breakPos = lineEnd;
                     continue;
                 } 
                 else 
                 {
                     switch( chtType ) 
                     {
                    // A newline ends the line without a glyph of its own and is skipped.
                    case -2:
                        out[ index++ ] = lineStart;
                        out[ index++ ] = lineEnd;   
                        out[ index++ ] = lineWidth;
                        out[ 1 ]++;                  
                        maxWidth = Math.max( out[ 2 ], lineWidth );
                        out[ 2 ] = maxWidth;
                        lineWidth = 0;
                        lineEnd++;
                        lineStart = lineEnd;
                        breakPos = lineEnd;
                        continue;
                    case -1:
                        // Remembers the last space as the place to wrap.
                        breakPos = lineEnd;
                        break;
                    default:
                        break;
                   }
                 }   
                 // Убеждается, вписывается ли в контейнер глиф.
                 final int charWidth = glyphAdvance( 0, chtType );
                 if( lineWidth + charWidth > width ) 
                 {
                     out[ index++ ] = lineStart; 
                     // If the line has no space yet, it breaks before the current glyph, and the
                     // next pass looks at that glyph again. Otherwise it breaks at the space and
                     // resumes after it, dropping the space.
                     if( breakPos == lineStart ) 
                     {
                         out[ index++ ] = lineEnd;
                     } 
                     else 
                     {
                         out[ index++ ] = breakPos; 
                         lineEnd = breakPos + 1;
                     }
                     // The width is measured again because lineWidth also counted the glyphs past
                     // the break.
                     final int totalWidth = measureText( 0, textData, lineStart, out[ index - 1 ] );
                     out[ index++ ] = totalWidth;  
                     out[ 1 ]++;                  
                     maxWidth = Math.max( out[ 2 ], totalWidth ); 
                     out[ 2 ] = maxWidth;
                     lineWidth = 0;
                     lineStart = lineEnd;
                     breakPos = lineEnd;
                 } 
                 else 
                 {
                     lineWidth += charWidth;
                     //завершена линия?
                     lineEnd++;
                     // The last line is only emitted here, after a glyph. Text that ends in a
                     // newline or a graphic adds no empty line.
                     if( lineEnd == textEnd ) 
                     {
                         out[ index++ ] = lineStart; 
                         out[ index++ ] = lineEnd;
                         out[ index++ ] = lineWidth;
                         out[ 1 ]++;                  
                         maxWidth = Math.max( out[ 2 ], lineWidth );
                         out[ 2 ] = maxWidth;
                         break;
                     }
                 }
             }
         }
         
         // Если текст меньше высоты поля, выделяет пробелы.
         int numEmptyLinesAbove = 0;
         // Short text is centred vertically by padding with empty records: start = end = 0 and
         // width 0, so they draw nothing. With 9 visible rows and 3 lines, 3 records go above and
         // 3 below.
         if( out[ 4 ] - out[ 1 ] - 1 > 0 ) 
         {
             numEmptyLinesAbove = ( out[ 4 ] - out[ 1 ] ) >> 1; 
         }
         if( numEmptyLinesAbove != 0 ) 
         {       
             int numEmptyLinesBelow = 1;
             if( out[ 4 ] - out[ 1 ] - numEmptyLinesAbove > 0 ) 
             {
                 numEmptyLinesBelow = out[ 4 ] - out[ 1 ] - numEmptyLinesAbove;
             }
             final int[] newBuffer = new int[ out[ 15 ] + ( ( numEmptyLinesAbove + out[ 1 ] + numEmptyLinesBelow ) * 3 ) ];
             System.arraycopy( out, 0, newBuffer, 0, out[ 15 ] );
             for( int i = 0; i < numEmptyLinesAbove; i++ ) 
             {
                 for( int j = 0; j < 3; j++ ) 
                 {
                	 newBuffer[ newBuffer[ 15 ] + ( i * 3 ) + j ] = 0;  
                 }                       
             }
             System.arraycopy( out, out[ 15 ], newBuffer, newBuffer[ 15 ] + ( numEmptyLinesAbove * 3 ), out[ 1 ] * 3 );  
             final int postEmptyLinesOffset =  newBuffer[ 15 ] + ( ( numEmptyLinesAbove + newBuffer[ 1 ] ) * 3 );
             for( int i = 0; i < numEmptyLinesBelow; i++ ) 
             {
                 for( int j = 0; j < 3; j++ ) 
                 {
                     newBuffer[ postEmptyLinesOffset + ( i * 3 ) + j ] = 0;
                 }                
             }
             // Only the rows above count in out[1]. The rows below lie past out[1] but inside the
             // visible count, so they fill the panel without widening the scroll range.
             newBuffer[ 1 ] += numEmptyLinesAbove;
             out = newBuffer;
         }
             
         // Максимальное смещение прокрутки.
         out[ 10 ] = Math.max( 0, ( out[ 1 ] - out[ 4 ] ) * out[ 3 ] ); 

         // out[10] is (lines - visible) * line height, and never below 0. 12 lines with 9 visible
         // at 10 px give 30.
         return out;
     }

     /**
     * Обновляет прокрутку раскладки по нажатым клавишам.
     * @param layout массив раскладки для прокрутки;
     */
    protected static final void updateScroll( int[] layout ) 
    {
    	if( layout == null )
    	{
            return;
    	}
        // The step is applied in the call that reads the key. The next call still sees the
        // velocity, marks the layout for drawing and brings it back to 0. One press therefore
        // gives one step.
        if( scrollVelocity != 0 ) 
        {
            layout[ 14 ] = 1;
            requestRedraw();
            scrollVelocity -= sign( scrollVelocity );
        }
    
        if( Math.abs( scrollVelocity ) <= 0 ) 
        {
            // Group 4 scrolls toward the top and group 10 toward the bottom. Each press is used
            // up.
            if( keyDown[ 4 ] ) 
            {
                scrollVelocity = 1;
                keyDown[ 4 ] = false;
            } 
            else if( keyDown[ 10 ] ) 
            {
                scrollVelocity = -1;
                keyDown[ 10 ] = false;
            }
        }
    
        // Page mode moves visible lines - 1 per step, otherwise one line. 9 visible lines of 10 px
        // give 80 px or 10 px.
        final int scrollStep = layout[ 3 ] * ( layout[ 13 ] == 1 ? layout[ 4 ] - 1 : 1 );
        if( scrollVelocity > 0 && layout[ 9 ] > 0 ){
            // The offset is kept within 0..layout[10].
            layout[ 9 ] = ( short ) Math.max( 0, layout[ 9 ] - ( ( scrollVelocity > 0 ) ? scrollStep : 0 ) );
        }
        if( scrollVelocity < 0 && layout[ 9 ] < layout[ 10 ] ){
            layout[ 9 ] = ( short ) Math.min( layout[ 10 ], layout[ 9 ] - ( ( scrollVelocity < 0 ) ? -scrollStep : 0 ) );  
        }    
    }
    
    /**
     *  Рисует текстовую панель по раскладке, включая встроенные спрайты и полосу прокрутки.
     *
     * @param screenGraphics  графика экрана;
     * @param layout   Раскладка, которая будет отображаться на экране;
     */  
    protected static final void drawTextPanel( Graphics screenGraphics, int[] layout ) 
    {
    	if( layout == null )
    	{
            return ;
    	}
        // Draws only when the layout is marked (layout[14]) or GameScreen.pending is set, and
        // never for text id -1.
        if( !( layout[ 14 ] == 1 || GameScreen.pending ) || layout[ 0 ] == -1 ) 
        {
            return;
        }
        final int[] rect = makeRect( layout[ 5 ], layout[ 6 ], layout[ 7 ], layout[ 8 ] );
        setClipRect( screenGraphics, rect );
        screenGraphics.setColor( layout[ 11 ] );
        // The clip set above limits this fill to the panel.
        screenGraphics.fillRect( 0, 0, 132, 176 );
        for( int i = 0; i < layout[ 4 ]; i++ ) 
        {
            // Scrolls by pixels. The first row is the number of whole lines scrolled past, and
            // yPos below moves up by the remainder. With offset 25 and 10 px lines, row 2 comes
            // first and is drawn 5 px higher.
            int lineNo = ( ( layout[ 9 ] / layout[ 3 ] ) + i ) * 3 + layout[ 15 ];     
            final int sOff = layout[ lineNo++ ]; 
            final int eOff = layout[ lineNo++ ];
            final int lWidth = layout[ lineNo++ ]; 
            // Negating alignX of the slack moves the line right inside the panel. A 120 px panel
            // with an 80 px line and HCENTER starts 20 px in.
            final int xPos = layout[ 5 ] - alignX( ( layout[ 7 ] - layout[ 5 ] ) - lWidth, layout[ 12 ] );
            final int yPos = layout[ 6 ] + ( i * layout[ 3 ] ) - ( layout[ 9 ] % layout[ 3 ] ) + alignY( layout[ 3 ], layout[ 12 ] );
            if( sOff == -1 ) 
            {
                final int id = ( eOff >> 8 ) & 255;
                final int var = ( eOff >> 16 ) & 255;
                final int val = eOff & 255;        
                final int type = ( eOff >> 24 ) & 255; 
                final int align = ( ( type == encodeText( "L" )[ 0 ] )? Graphics.LEFT : 
                                ( ( type == encodeText( "R" )[ 0 ] )? Graphics.RIGHT : Graphics.HCENTER ) );
                // Right-aligned graphics stop 3 px short of the panel edge, past the 2 px scroll
                // bar.
                final int sXPos = ( align == Graphics.LEFT ) ? layout[ 5 ] + 1 : ( align == Graphics.RIGHT ? layout[ 7 ] - 1 - 2 : ( layout[ 5 ] + layout[ 7 ] ) >> 1 );
                // Each slice record draws the whole graphic at the same place, because yPos grows
                // by one line height as the offset does. A tall graphic stays visible while any of
                // its rows is on screen, and the panel clip trims it.
                final int sYLayout = yPos + 1 - lWidth;
                if( val == encodeText( "S" )[ 0 ] ) 
                {
                    drawSprite( screenGraphics, id, sXPos, sYLayout, Graphics.TOP | align, rect );
                } 
                else if( val == encodeText( "F" )[ 0 ] ) 
                {
                    drawComposite( screenGraphics, id, sXPos, sYLayout, 0, Graphics.TOP | align, rect );
                    if( var < 10 ) 
                    {
                         final int bounds[] = getSpriteBounds( id, 0 ), vOffset = height( bounds ) >> 1,  hOffset = ( align == Graphics.LEFT ? width( bounds ) >> 1 : ( align == Graphics.RIGHT ? -width( bounds ) >> 1 : 0 ) );
                         // Draws text id 59 + var centred on the composite. It is drawn only when
                         // var is below 10.
                         drawTextSegment( screenGraphics, 0, 59 + var, sXPos + hOffset, sYLayout + vOffset, Graphics.VCENTER | Graphics.HCENTER, rect );
                    }
                }
            } 
            else 
            {
                drawEncodedText( screenGraphics, 0, textData, sOff, eOff, xPos, yPos, 0, rect );
            }
        }
        // Полоса прокрутки у правого края панели.
        drawScrollBar( screenGraphics, makeRect( layout[ 7 ] - 2, layout[ 6 ], layout[ 7 ], layout[ 8 ] ),
                        layout[ 1 ] * layout[ 3 ], layout[ 4 ] * layout[ 3 ], layout[ 9 ] );    
        // Clears the mark, so the panel is not redrawn until scrolling or a caller sets it again.
        layout[ 14 ] = 0;
    }
    
    /**
     * Возвращает значение <code>true</code>, если звук включён.
     * @return    <code>true</code> если звук включён, <code>false</code> в противном случае.
     */
    protected static final boolean isSoundEnabled() 
    {
        return soundEnabled;
    }
    
    /**
     * Останавливает текущий звук и включает или выключает звук.
     * @param isEnabled   <code>true</code> чтобы включить звук и звуковые эффекты, <code>false</code> чтобы отключить.
     */
    protected static final void setSoundEnabled( final boolean isEnabled ) 
    {
        stopSound();
        soundEnabled = isEnabled;
    }
    
    /**
     * Проигрыватель MIDI-звуков.
     */
    private static Player player = null;
    
    /**
     * Запускает ожидающий звук, если пришло его время.
     * @throws Exception
     */
     	  
    public static final void playPendingSound() throws Exception 
    {
        // Waits until a sound is queued and soundPlayAfter has passed.
        if( pendingSound == -1 || System.currentTimeMillis() <= soundPlayAfter ) 
        {
            return;
        }
        
        // Тот же звук: перезапуск с начала.
        if( pendingSound == currentSound ) 
        {
            try 
            {
                // The same sound again rewinds the existing player instead of building a new one.
                player.setMediaTime( 0 );
                player.start();
            } 
            catch( Exception e ) 
            {
            }
        } 
        
        else 
        {
            // Инициализация нового проигрывателя из файла
        	try { player.close(); } catch( Exception e ) { }
            // player is null before the first sound. The close above then throws and is ignored.
            currentSound = pendingSound;
            try 
            {
                player = Manager.createPlayer( "/snd" + currentSound + ".mid" );
                player.start();
            } 
            catch( Exception e ) 
            {
                // Marks no sound as loaded, so the next request for this id builds a player again.
                currentSound = -1;
            }
        }
        
        // For 700 ms after any attempt, playSound drops MIDI requests instead of queueing them.
        // Alert sounds are not affected.
        soundBlockedUntil = System.currentTimeMillis() + 700L;
        // The request is used up even if the player failed.
        pendingSound = -1;
    }
    
    /**
     * Останавливает текущую воспроизводимую музыку и отменяет ожидающий звук.
     */
    protected static final void stopSound() 
    {
        pendingSound = -1;
        try 
        {
            // player is null until the first sound, and the exception is ignored.
            player.stop();
        } 
        catch( Exception e ) 
        {
        }
    }   
    
    /**
     * Воспроизводит звук: для некоторых номеров - звук <code>AlertType</code>,
     * для остальных - ставит MIDI-звук в очередь.
     * @param soundID   номер звука.
     */  
    protected static final void playSound( final int soundID )
    {
    	// Если аудио выключено, ничего не играет.
    	if( !soundEnabled || (soundID == - 1) )
    	{
            return;
    	}
       
        // alertSounds decides the path: ids 0, 1 and 5..7 play an alert sound at once, and ids
        // 2..4 are queued as MIDI. Ids must be -1 or 0..7.
        if( alertSounds[ soundID ] != null  ) 
        {
            alertSounds[ soundID ].playSound(Midlet.display);
            return;
        }
                        
        if( System.currentTimeMillis() < soundBlockedUntil  ) 
        {
            return;
        }
        
        // Only one sound waits at a time, and a newer request replaces one not yet played.
        pendingSound = ( byte ) soundID;
    }
    
    protected static boolean isVibrationEnabled() 
    {
        return vibrationEnabled;
    }
    
    /**
     * Устанавливает логическое значение, определяющее, включена вибрация или нет
     * @param vibrationEnabled   <code>true</code> to enable device vibration, <code>false</code> чтобы отключить.
     */
    protected static void setVibrationEnabled( boolean vibrationEnabled )
    {
        GameCanvas.vibrationEnabled = vibrationEnabled;
    }
    
    /**
     * Вибрирует телефон, если вибрация не отключена.
     */
    protected static void vibrate() 
    {
        try 
        {
            if( vibrationEnabled )
            {
                // Vibrates for 300 ms.
                Midlet.display.vibrate(300);
            }
        } 
        catch( Exception e ) 
        {
        }
    }
    
    // ==========================================================================
    // ПОЛЯ
    // ==========================================================================
      
	/** Границы экрана в <code>GameCanvas</code>. */
    protected static int[] screenBounds			 								= makeRect( 0, 0, 132, 176 );
    
    /** Границы верхней строки <code>GameCanvas</code>. */
    protected static int[] topBarBounds											= makeRect( 0, 0, 132, 16 );
    
    /** Границы нижней строки <code>GameCanvas</code>. */
    protected static int[] bottomBarBounds 										= makeRect( 0, 166, 132, 176 );
    
    /** Границы контента. */
    protected static int[] contentBounds 										= makeRect( 2, 25, 130, 163 );
    
    /** Границы средней части экрана. */
    protected static int[] middleBounds 										= makeRect( 0, 16, 132, 166 );
    
    /** Границы внеэкранного изображения. */
    protected static int[] offscreenBounds 										= makeRect( 0, 0, 160, 160 );
    
      /** Экземпляр объекта-холста <code>GameCanvas</code> . */
    private static GameCanvas instance 											= null;  
    
    /** Текущий экран. */
    private static GameScreen currentScreen 									= null;
    
    /** Следующее состояние; -1, если смены нет. */   
    public static int nextState 												= -8;
    
    /** Текущее состояние. */
    public static int state 													= -1;
    
    /** Шаг загрузки ресурсов. */
    public static int loadStep 													= 0;
  
    /** Состояние перерисовки холста. */
    private static boolean needsRedraw 											= true;    
    
    /**
     * Time of the last key press. updateKeyCombo clears keyCombo 1000 ms after it.
     */
    public static long lastKeyTime 												= Long.MIN_VALUE;
    
    /** Время запуска определенного состояния экрана. */
    public static long stateStartTime 											= Long.MIN_VALUE;
    
    
    /** Коды клавиш, по три на группу. */
    public static byte[] keyMap 												= new byte[ 45 ];

    /** 
    * Нажатые группы клавиш.
    */
    public static boolean[] keyDown 											= new boolean[ 15 ];
   
    /** Последовательность нажатых групп клавиш, по 4 бита на нажатие. */
    private static int keyCombo 												= 0;
    
    /** Комбинации клавиш: код, маска, состояние игры. */
    private static int[] comboTable 											= { 1217030309, -1, 9, 1753782855, -1, -3, 140224329, 268435455, 9 };
    
    /** Скорость прокрутки меню. */
    protected static int scrollVelocity 										= 0;
    
    /** Идентификатор выбранного пункта меню. */
    public static short menuSelection 											= -1;
    
    /** Экран, показывающий наложение поверх текущего. */
    public static GameScreen overlay 											= null;
    /**
     * True while the overlay takes input. Cleared once a soft key choice is made, which makes
     * paint apply and close the overlay.
     */
    public static boolean overlayActive 										= false;
    
    /** Раскладка текста меню. */
    protected static int[] menu 												= null;
    
    /** Массив с данными о состоянии меню. */
    protected static short[] menuState 											= new short[ 11 ];
    
    /** Генератор случайных чисел. */
    private static final Random random 											= new java.util.Random( System.currentTimeMillis() );

    /** Графика внеэкранного изображения. */
    protected static Graphics offscreenGraphics;
    
    /** Индекс внеэкранного изображения в <code>images</code>. */
    protected static short offscreenImage 										= 0;
    
    /** Кэш изображений. */
    protected static Image[] images 											= new Image[ 2 ];
   
    /** Данные спрайтов. */
    public static byte[] glyphImageIndex;
    public static byte[] glyphOffsetX;
    public static byte[] glyphOffsetY;
    public static short[] glyphWidths;
    public static short[] glyphHeights;
    
    // Части составных спрайтов
    public static short[] charStart;
    /**
     * For each composite part: the glyph id, where a negative id ends the composite, with x and y
     * offsets in charOffsetX and charOffsetY.
     */
    public static short[] charSequence;
    public static byte[] charOffsetX;
    public static byte[] charOffsetY;
   
    /** Метрики шрифтов. */
    public static byte[][] fontOffsetX 											= new byte[ 2 ][];
    public static byte[][] fontOffsetY 											= new byte[ 2 ][];
    public static byte[][] fontAdvance 											= new byte[ 2 ][];
    public static byte[] fontHeight 											= new byte[ 2 ];
    public static byte[] fontSpaceWidth 										= new byte[ 2 ];
    public static byte[] fontTrim 												= new byte[ 2 ];

    /** Текстовые ресурсы: смещения строк и данные. */
    public static short[] textOffsets;
    public static byte[] textData;

    /** Диапазоны символов и номера строк с их кодами. */
    protected static char[] charRangeStart 										= { '0', 'A', 'a' };
    protected static char[] charRangeEnd 										= { '9', 'Z', 'z' };
    /**
     * Text chunk ids holding the codes for digits, A-Z and a-z, in the same order as
     * charRangeStart.
     */
    protected static byte[] charRangeImage 										= { 0x01, 0x02, 0x03 };

    
    /** Включён ли звук. */
    private static boolean soundEnabled 										= true;
    /**
     * Queued MIDI sound id, or -1 when none.
     */
    private static byte pendingSound 											= -1;
    /**
     * Id of the sound the player holds, or -1 when none is loaded.
     */
    private static byte currentSound 											= -1;
    /**
     * playSound drops MIDI requests until this time.
     */
    private static long soundBlockedUntil 										= Long.MIN_VALUE;
    /**
     * A queued sound waits until after this time.
     */
    public static long soundPlayAfter 											= Long.MIN_VALUE;
    
    
    /** Звуки оповещений по номеру звука; <code>null</code> - MIDI-звук. */
    private static AlertType[] alertSounds 										= { AlertType.ERROR, AlertType.ERROR, null, null, null, AlertType.ALARM, AlertType.ALARM, AlertType.ALARM };
    
    /** Флаги слотов. */
    private static byte[] slotFlags 											= null;
    
    /** Очки для каждого слота. */
    private static short[] slotScores 											= null;
    
    /** Включает и выключает вибрацию. */
    protected static boolean vibrationEnabled 									= true;
    
}
