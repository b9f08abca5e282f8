/*
 * Runs one static menu whose rows each hold one or more alternative strings: up and down move the
 * selection with wrap-around, and left and right pick an alternative on the selected row. init
 * must run first, since setupLayout and paint use the arrow images and off-screen strip it
 * creates. showItems, showOptions and showWithTitle load rows and call setupLayout, which resets
 * layout and selection. update then handles keys, the slide animation and the marquee each frame,
 * and paint draws the result. Text too wide for a row is drawn into the strip at the marquee
 * position and copied to the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {
    private static ScalableImage cursorIcon;
    public static String[] titleLines;
    public static BitmapFont font;
    public static int top;
    public static int left;
    public static int width;
    public static int height;
    public static int visibleRows;
    private static int maxItemWidth;
    private static int scrollX;
    private static Image scrollImage;
    private static Graphics scrollGraphics;
    /**
     * Pixel displacement of the rows during a slide. setSelectedIndex sets it to one row pitch and
     * update moves it back to 0; while it is non-zero, no row is drawn as selected.
     */
    public static int scrollOffset;
    /**
     * Row at the top of the window; paint wraps it modulo the row count.
     */
    public static int firstVisible;
    public static int selectedIndex;
    /**
     * Per row, the index into items[row] of the alternative shown.
     */
    public static int[] itemPositions;
    /**
     * From font.wrapText: [0] holds the characters, and [1] and [2] hold each line's start and
     * end, so [1].length is the line count.
     */
    public static char[][] wrappedLines;
    private static ScalableImage arrowIcon;
    private static ScalableImage arrowIconDim;
    public static String[][] items;
    public static String title;
    public static int itemCount;
    private static String[] savedItems;
    public static boolean active;
    private static int paddingX;
    private static int paddingY;
    private static int animFrame = 0;
    /**
     * When set, rows after the first take their alternatives from here, chosen by the first row's
     * position.
     */
    private static String[][][] optionGroups ;

    public static void init() {
        arrowIconDim = new ScalableImage( AssetLoader.loadResource( 570556691 ) );
        arrowIcon = new ScalableImage( AssetLoader.loadResource( 570556690 ) );
        // The strip is 17 pixels narrower than two arrow images, e.g. 103 for arrows 60 wide.
        scrollImage = Image.createImage( ((2 * arrowIcon.getWidth()) - 17), arrowIcon.getHeight() );
        scrollGraphics = scrollImage.getGraphics();
        cursorIcon = new ScalableImage( AssetLoader.loadResource( 570556692 ) );
    }

    public static void showWithTitle( String[] texts, String title, String description, BitmapFont font, int left, int top, int width, int height ) {
        showItems( texts, title, font, left, top, width, height );

        if( description != null ) {
            // Must come after showItems, since setupLayout clears wrappedLines and sets the
            // paddingX used here.
            wrappedLines = font.wrapText( description, ( width - ( paddingX << 1 ) ) );
        }
    }

    public static void showItems( String[] texts, String title, BitmapFont font, int left, int top, int width, int height ) {
        // Each text becomes a row with a single alternative.
        items = new String[ texts.length ][ 1 ];
        optionGroups = null;
        for( int i = 0; i < texts.length; i++ ) {
            items[ i ][ 0 ] = texts[ i ];
        }
        savedItems = null;
        optionGroups = null;
        setupLayout( title, font, left, top, width, height );
    }

    public static void showOptions( String[][] options, String title, BitmapFont font, int left, int top, int width, int height ) {
        items = options;
        savedItems = null;
        optionGroups = null;
        setupLayout( title, font, left, top, width, height );
    }

    private static void setupLayout( String title, BitmapFont font, int left, int top, int width, int height ) {
        Renderer.clearFlags();
        active = true;
        wrappedLines = null;
        ListMenu.title = title;
        ListMenu.font = font;
        ListMenu.left = left;
        ListMenu.top = top;
        ListMenu.width = width;
        ListMenu.height = height;
        paddingX = Renderer.verticalBorderWidth;
        paddingY = Renderer.horizontalBorderHeight;
        titleLines = null;

        // A title too wide for the screen is split into two lines at the middle word
        if( ListMenu.title != null ) {
            if( ListMenu.font.stringWidth( ListMenu.title ) > GameApp.bufferWidth - (paddingX << 1 ) ) {
                // Only titles containing a space are split.
                if( ListMenu.title.indexOf( 32 ) != -1 ) {
                    titleLines = new String[2];
                    Vector tokens = new Vector();
                    int index;
                    int currentStart;
                    for( currentStart = 0; (index = ListMenu.title.indexOf( 32, currentStart )) != -1; currentStart = index + 1 ) {
                        tokens.addElement( ListMenu.title.substring( currentStart, index ) );
                    }

                    tokens.addElement( ListMenu.title.substring( currentStart ) );
                    StringBuffer sb = new StringBuffer();

                    for( int i = 0; i < tokens.size(); ++i ) {
                        sb.append(tokens.elementAt(i));

                        // The first line ends after token size/2 - 1. "Pick your first one" splits
                        // into "Pick your" and "first one"; "A B C" splits into "A" and "B C".
                        // Tokens after the break get a following space, so the second line ends
                        // with one.
                        if( i == tokens.size() / 2 - 1 ) {
                            titleLines[ 0 ] = sb.toString();
                            sb.delete(0, sb.length());
                        } else {
                            sb.append(' ');
                        }
                    }
                    titleLines[ 1 ] = sb.toString();
                }
            }
        }

        scrollX = 34;
        maxItemWidth = 0;
        itemCount = items.length;
        itemPositions = new int[ itemCount ];

        for( int i = 0; i < itemCount; i++ ) {
            // Widest first alternative of any row, used to tell when the marquee has left the
            // strip.
            maxItemWidth=Math.max( ListMenu.font.stringWidth( items[ i ][ 0 ] ), maxItemWidth );
            itemPositions[ i ] = 0;
        }

        // Assigns the height parameter, not the field. With height 200, paddingY 10 and arrows 20
        // high, 164 / 25 = 6, then capped by itemCount and at 4.
        height = ListMenu.height - (paddingY << 1);
        height -= 16;
        visibleRows = height / ( arrowIcon.getHeight() + 5 );
        visibleRows = Math.min( visibleRows, itemCount );
        visibleRows = Math.min( visibleRows, 4 );
        firstVisible = 0;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    public static void update( int deltaTime ) {
        if( !active ) {
            return;
        }

        // Moves rows back deltaTime*100/1000 pixels per call without passing 0. deltaTime 50 moves
        // 5 pixels; below 10, integer division moves nothing.
        if( scrollOffset != 0 ) {
            if( scrollOffset < 0 ) {
                scrollOffset += ( ( deltaTime * 100 ) / 1000);
                scrollOffset = Math.min( scrollOffset, 0 );
            } else {
                scrollOffset -= ( ( deltaTime * 100 ) / 1000 );
                scrollOffset = Math.max( scrollOffset, 0 );
            }
        }

        if( SoftKeys.isPressed( 256 ) ) {
            setSelectedIndex( selectedIndex - 1, true );
        } else if( SoftKeys.isPressed( 128 ) ) {
            setSelectedIndex( selectedIndex + 1, true );
        }

        // Alternatives are clamped at both ends without wrap. On the first row they refresh the
        // dependent rows when optionGroups is set.
        if( SoftKeys.isPressed( 64 ) ) {
            --itemPositions[ selectedIndex ];
            if( itemPositions[ selectedIndex ] < 0 ) {
                itemPositions[ selectedIndex ] = 0;
            }

            if( optionGroups != null && selectedIndex == 0 ) {
                updateList();
            }
        } else if( SoftKeys.isPressed( 32 ) ) {
            ++itemPositions[ selectedIndex ];

            if( itemPositions[ selectedIndex ] > items[ selectedIndex ].length - 1 ) {
                itemPositions[ selectedIndex ] = items[ selectedIndex ].length - 1;
            }

            if( optionGroups != null && selectedIndex == 0 ) {
                updateList();
            }
        }

        // The marquee moves one pixel per update and restarts at the strip's right edge once it
        // reaches 19 - maxItemWidth.
        --scrollX;

        if( scrollX < 19 - maxItemWidth ) {
            scrollX = scrollImage.getWidth();
        }
    }

    public static void paint( Graphics g ) {
        if( !active ) {
            return;
        }

        // animFrame cycles 0 to 14, so blinking rows show on 7 of every 15 frames.
        if( animFrame < 14 ) {
            ++animFrame;
        } else {
            animFrame = 0;
        }

        Renderer.renderFrame( g );
        int fontHeight = font.getHeight();
        int startY = top;
        int halfWidth = width >> 1;
        int textAlignment = 17;

        if( title != null ) {
            if( titleLines == null ) {
                font.drawString( g, title, halfWidth, startY, textAlignment );
            } else {
                font.drawString(g, titleLines[ 0 ], halfWidth, startY, textAlignment );
                font.drawString(g, titleLines[ 1 ], halfWidth, startY + font.getHeight(), textAlignment );
            }
        }

        startY = startY + paddingY;
        int wrappedTextHeight = 0;
        if( wrappedLines != null) {
            char[] wrappedChars = wrappedLines[ 0 ];
            char[] wrappedStarts = wrappedLines[ 1 ];
            char[] wrappedEnds = wrappedLines[ 2 ];
            wrappedTextHeight = wrappedLines[ 1 ].length * font.getHeight();
            if( title != null) {
                // With no horizontal border image and a non-empty title, the description starts a
                // line lower, and that line counts in its height.
                if( Renderer.horizontalBorder == null && !"".equals( title ) ) {
                    startY += fontHeight;
                    wrappedTextHeight += fontHeight;
                }
            }

            for( int i = 0; i < wrappedLines[ 1 ].length; ++i ) {
                font.drawCharsAligned( g, wrappedChars, wrappedStarts[ i ], wrappedEnds[ i ], halfWidth, startY, left, top, width, height, textAlignment );
                startY += fontHeight;
            }
        }

        int verticalOffset = 0;
        int itemHeight = arrowIcon.getHeight();
        // Centres the row block in the height left after paddings, description and 16 pixels for
        // the images above and below. The block is visibleRows rows with 5-pixel gaps.
        startY = startY + ( ( ( height - ( paddingY << 1 ))
                            - wrappedTextHeight - 15 - 1
                            - (visibleRows * ( itemHeight + 5 ) - 5) ) >> 1 );
        GameState2.imageMap.drawTransformed( g, halfWidth, startY, textAlignment, 0 );
        startY += 8;

        int optionsHeight = visibleRows * (itemHeight + 5 ) - 5;
        g.setClip( left, startY, width, optionsHeight );
        int bottomY = startY + optionsHeight;
        int arrowY = startY - scrollOffset;
        // When every row fits, exactly those rows are drawn. Otherwise one extra row above and
        // below is drawn, starting a pitch higher, so rows sliding in appear; the clip hides them
        // at rest.
        int optionsIndex = (visibleRows == itemCount) ? 1 : 0;
        int renderStart = firstVisible - ( (optionsIndex != 0) ? 0 : 1 );
        int renderEnd = firstVisible + visibleRows + ( (optionsIndex != 0) ? 0 : 1 );
        int rowY = arrowY - ( ( optionsIndex != 0 ) ? 0 : ( itemHeight + 5 ) );
        int middleX = (left + width) / 2;
        // Arrows sit one arrow width either side of the middle, kept inside the padding.
        int leftArrowX = ( middleX - arrowIcon.getWidth() >= left + paddingX )
                         ? middleX - arrowIcon.getWidth()
                         : ( left + paddingX );
        int rightArrowX = ( middleX + arrowIcon.getWidth() <= left + width - paddingX )
                          ? middleX + arrowIcon.getWidth()
                          : ( left + width - paddingX );

        for( int i = renderStart; i < renderEnd; ++i ) {
            // Indices outside 0..length-1 wrap, so the list is circular.
            int currentItem = ( i + items.length ) % items.length;
            scrollGraphics.setClip( 0, 0, scrollImage.getWidth(), scrollImage.getHeight() );
            scrollGraphics.setColor( 5574912 );
            scrollGraphics.fillRect( 0, 0, scrollImage.getWidth(), scrollImage.getHeight() );
            // Only the selected row gets bright arrows and the cursor, both on screen and in the
            // strip, and only when no slide is running.
            if( currentItem == selectedIndex && scrollOffset == 0) {
                arrowIcon.drawTransformed(g, leftArrowX, rowY, 20 , 0 );
                arrowIcon.drawTransformed( g, rightArrowX, rowY, 24, 2 );
                arrowIcon.drawTransformed( scrollGraphics, -8, 0, 20, 0 );
                arrowIcon.drawTransformed( scrollGraphics, scrollImage.getWidth() + 8, 0, 24, 2 );
                cursorIcon.drawTransformed( g, leftArrowX + (cursorIcon.getWidth() / 2 ), rowY + (itemHeight / 2 ), 6, 0 );
                cursorIcon.drawTransformed( scrollGraphics, 0, itemHeight / 2, 6, 0 );
            } else {
                arrowIconDim.drawTransformed(g, leftArrowX, rowY, 20, 0 );
                arrowIconDim.drawTransformed(g, rightArrowX, rowY, 24, 2 );
                arrowIconDim.drawTransformed( scrollGraphics, -8, 0, 20, 0 );
                arrowIconDim.drawTransformed( scrollGraphics, scrollImage.getWidth() + 8, 0, 24, 2 );
            }

            int itemAlignment = 3;
            int textX = halfWidth;
            // Selected text wider than two arrow widths less three cursor widths is left-aligned
            // just right of the cursor instead of centred.
            if( currentItem == selectedIndex && scrollOffset == 0
                && font.stringWidth( items[ currentItem ][ itemPositions[ currentItem ] ] ) > arrowIcon.getWidth() * 2 - cursorIcon.getWidth() * 3 ) {
                itemAlignment = 6;
                textX = leftArrowX + ( cursorIcon.getWidth() * 3 / 2 ) + 2 ;
            }
            // Items starting with character 3 blink
            if( items[ currentItem ][ itemPositions[ currentItem ] ].indexOf( 3 )!= 0 || animFrame < 7 ) {
                // Marquee mode applies when the text is wider than the strip, or, on the selected
                // row, wider than the strip minus 19; the 19-pixel clip keeps the text off the
                // cursor. drawImage anchor 20 is top-left.
                if( font.stringWidth( items[ currentItem ][ itemPositions[ currentItem ] ] ) > scrollImage.getWidth()
                    || ( currentItem == selectedIndex && scrollOffset == 0
                         && font.stringWidth( items[ currentItem ][ itemPositions[ currentItem ] ] ) > ( scrollImage.getWidth() - 17 ) - 2 ) ) {
                    // Text too wide: scroll it horizontally through the off-screen buffer
                    if( currentItem == selectedIndex && scrollOffset == 0 ) {
                        scrollGraphics.setClip( 19, 0, scrollImage.getWidth(), scrollImage.getHeight() );
                    }

                    font.drawString( scrollGraphics, items[ currentItem ][ itemPositions[ currentItem ] ], scrollX, itemHeight >> 1, 6 );
                    g.drawImage( scrollImage, leftArrowX + 8, rowY, 20 );
                } else {
                    font.drawString( g, items[ currentItem ][ itemPositions[ currentItem ] ], textX, rowY + (itemHeight / 2 ), itemAlignment );
                }
            }
            // Small arrows show that more alternatives lie to the left or right.
            if( itemPositions[ currentItem ] > 0 ) {
                GameState2.imageHud.drawTransformed( g, leftArrowX + 5, rowY + (itemHeight / 2 ), 6, 0 );
            }
            if( itemPositions[ currentItem ] < items[ currentItem ].length - 1 ) {
                GameState2.imageHud.drawTransformed( g, rightArrowX - 5, rowY + (itemHeight / 2 ), 10, 2 );
            }

            rowY += itemHeight;
            if( i != renderEnd - 1) {
                rowY += 5;
            }
        }

        // Restores the clip to the whole menu so the closing image is not cut.
        g.setClip( left, top, width, height );
        GameState2.imageUi.drawTransformed(g, halfWidth, bottomY, textAlignment, 0 );
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static String getSelectedValue() {
        if( items != null ) {
            return items[ selectedIndex ][ itemPositions[ selectedIndex ] ];
        } else {
            return "";
        }
    }

    public static void setSelectedIndex( int n ) {
        setSelectedIndex( n, false );
    }

    public static void setSelectedIndex( int newIndex, boolean smoothScroll ) {

        boolean needsScroll = false;
        // A scroll is needed for a jump of more than one, or for a step whose wrapped target is
        // outside the window. When all rows fit, a step never scrolls.
        if( Math.abs( selectedIndex - newIndex ) > 1 ) {
            needsScroll = true;
        } else if( visibleRows != itemCount ) {
            int wrappedIndex = (newIndex + items.length) % items.length;
            needsScroll = true;
            for( int i = firstVisible; i < firstVisible + visibleRows; i++ ) {
                int val = (i + items.length) % items.length;
                if( val == wrappedIndex ) {
                    needsScroll = false;
                    break;
                }
            }
        }

        int diff = 0;
        if( selectedIndex - newIndex != 0 ) {
            // The sign of the move: 1 up, -1 down, 0 for none.
            diff = (selectedIndex - newIndex)/Math.abs(selectedIndex - newIndex);
        }
        newIndex = (newIndex + items.length) % items.length;
        if( needsScroll ) {
            if( smoothScroll ) {
                // Stepping down from the last row wraps to 0 with the window at the top. Stepping
                // up from 0 wraps to the last row with the window at the bottom, e.g. 10 rows with
                // 4 visible give firstVisible 6.
                scrollOffset = ( arrowIcon.getHeight() + 5 ) * diff;

                if( newIndex == 0 && diff < 0 ) {
                    firstVisible = 0;
                } else if( newIndex == items.length - 1 && diff > 0 ) {
                    firstVisible = items.length - 1 - ( visibleRows - 1 );
                } else {
                    firstVisible -= diff;
                }
            } else {
                // Without animation, a target below the window becomes its last row and one above
                // becomes its first. With 10 rows and 4 visible, jumping from 2 to 7 sets
                // firstVisible to 4.
                if( newIndex >= visibleRows ) {
                    if( newIndex > selectedIndex ) {
                        firstVisible = newIndex - visibleRows + 1;
                    } else {
                        firstVisible = newIndex;
                    }
                } else if( newIndex == 0 ) {
                    firstVisible = 0;
                } else {
                    --firstVisible;
                    firstVisible = Math.max( firstVisible, 0 );
                }
            }
        }

        selectedIndex = newIndex;
    }

    public static void redraw() {
        if( !active ) {
            return;
        }

        // showOptions resets the description, positions and selection, so they are saved and
        // restored around it. optionGroups is cleared.
        char[][] lines = wrappedLines;
        int[] positions = itemPositions;
        int selected = selectedIndex;
        showOptions( items, title, font, left, top, MenuController.getScreenWidth(), MenuController.getScreenHeight() );
        wrappedLines = lines;
        itemPositions = positions;
        setSelectedIndex( selected );
    }

    // The first row picks which option set the remaining rows show
    private static void updateList() {
        for( int i = 1; i < items.length; ++i ) {
            // The other rows keep their positions, so each new set needs enough entries for them.
            items[ i ] = optionGroups[ i - 1 ][ itemPositions[ 0 ] ];
        }
    }
}
