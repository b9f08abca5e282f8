/*
 * Shows an inventory screen of item icons in three rows, lets the player move a selection through
 * them, and uses the selected item. setup loads images and strings once. open then copies one
 * group of the GameData inventory tables into private arrays, so later use, save and load change
 * only those copies. handleInput moves the selection or uses an item, then calls updateHint, which
 * sets the canUseItem flag and message that useSelected and paint read. paint draws a picture, the
 * selected item's name and count, and the grid; rows past maxRow are drawn with an overlay and
 * cannot be used.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ItemGridScreen implements GameData {
    private static BitmapFont font;
    private static int originX;
    private static int originY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * The selected item's index in its row is selectedCol plus that row's scrollOffset.
     */
    private static int selectedRow;
    private static int selectedCol;
    private static int[] scrollOffset;
    private static int spacing = 5;
    /**
     * getGridY assumes three rows, which matches visibleRows. visibleCols is the window width in
     * icons, and open may lower it.
     */
    private static int visibleRows = 3;
    private static int visibleCols = 4;
    private static int groupIndex;
    /**
     * Highest row that can be used; rows above it give no hint and are drawn locked. paint also
     * uses it to pick the title, so it must be an index into titles (0 to 2).
     */
    private static int maxRow;
    private static String message;
    private static ScalableImage[] backImage;
    private static ScalableImage[] inventoryImage;
    private static String[] titles;
    private static String[][] itemNames;
    private static String qtyString;
    private static String unlimitedString;
    private static GameState game;
    private static int[][] itemIds;
    /**
     * Indexed [row][column][field]. Field 0 is the amount shown before the name and used as the
     * effect value. Field 1 is the remaining count, where -1 means unlimited.
     */
    private static int[][][] itemQuantities;
    private static boolean canUseItem;
    private static ScalableImage arrowImageBase;
    private static String lockedText;

    public static void setMaxRow( int maxRow ) {
        ItemGridScreen.maxRow = maxRow;
    }

    public static void setup( GameState game ) {
        backImage = new ScalableImage[] { new ScalableImage( AssetLoader.loadResource( 571212053 ) ),
                                          new ScalableImage( AssetLoader.loadResource( 571212054 ) ),
                                          new ScalableImage( AssetLoader.loadResource( 571212055 ) ) };
        titles = new String[] { ResourceLoader.getString( GameData.TXT_INVENTORY_0[ 0 ] ),
                                ResourceLoader.getString( GameData.TXT_INVENTORY_0[ 1 ] ),
                                ResourceLoader.getString( GameData.TXT_INVENTORY_0[ 2 ] ) };
        inventoryImage = GameState2.splitImage( new ScalableImage( ResourceLoader.loadBytes( 571212056 ) ), 3 );
        scrollOffset = new int[ visibleRows ];
        arrowImageBase = new ScalableImage( ResourceLoader.loadBytes( 571212057 ) );
        itemNames = new String[ visibleRows ][];
        qtyString = ResourceLoader.getString( 570360299 );
        unlimitedString = ResourceLoader.getString( 570360477 );
        ItemGridScreen.game = game;
        font = MenuController.screenPanel;
        originX = 0;
        originY = 0;
        screenWidth = GameApp.bufferWidth;
        screenHeight = GameApp.bufferHeight;
        lockedText = ResourceLoader.getString( 570360463 );
    }

    public static void open( int menuType, int inventoryRow ) {
        selectedRow = selectedCol = 0;
        groupIndex = menuType;
        maxRow = inventoryRow;

        for( int i = 0; i < scrollOffset.length; i++ ) {
            scrollOffset[i] = 0;
        }

        // Copies the ids into a new array, so using items and loading saves never touch
        // inventoryItems.
        int numRows = inventoryItems[ groupIndex ].length;
        itemIds = new int[ numRows ][];
        for( int i = 0; i < numRows; i++ ) {
            int numCols = inventoryItems[ groupIndex ][ i ].length;
            itemIds[ i ] = new int[numCols];
            for( int j = 0; j < numCols; j++ ) {
                itemIds[ i ][ j ] = inventoryItems[ groupIndex ][ i ][ j ];
            }
        }

        int numQtyGroups = inventoryQuantities.length;
        itemQuantities = new int[ numQtyGroups ][][];
        for( int i = 0; i < numQtyGroups; i++ ) {
            int numQty = inventoryQuantities[ i ].length;
            itemQuantities[ i ] = new int[ numQty ][];
            for( int j = 0; j < numQty; j++ ) {
                int depth = inventoryQuantities[ i ][ j ].length;
                itemQuantities[ i ][ j ] = new int[ depth ];
                for( int k = 0; k < depth; k++ ) {
                    itemQuantities[ i ][ j ][ k ] = inventoryQuantities[ i ][ j ][ k ];
                }
            }
        }

        // Names are built once, as amount, " x " and item name, and are not rebuilt after a use.
        // Only the first visibleRows rows get names, so the group needs at least that many rows.
        for( int i = 0; i < visibleRows; i++ ) {
            itemNames[ i ] = new String[itemIds[i].length];
            for( int j = 0; j < itemNames[i].length; j++ ) {
                itemNames[ i ][ j ] = new StringBuffer().append(Integer.toString(itemQuantities[i][j][0])).append(" x ")
                                                        .append(game.getItemName(itemIds[i][j], groupIndex)).toString();
            }
        }

        // Fits the window beside the row images, keeping 33 pixels spare. Width 240, row image 40
        // and icon 20 give (240-3-30-40)/20 = 8, so min(4, 8) keeps 4. Because it takes the min
        // with the current value, visibleCols is never raised again here.
        visibleCols = Math.min( visibleCols, (GameApp.bufferWidth - 3 - 30 - inventoryImage[ 0 ].getWidth())
                        / GameState.itemIcons[ 0 ].getWidth() );
    }

    /**
     * For each row, writes its column count, then each column's id and remaining count from the
     * last column to the first, one signed byte each. Values must lie in -128..127; -1 survives
     * because readByte is signed.
     */
    public static void save( DataOutputStream out ) throws IOException {
        for( int i = 0; i < visibleRows; i++ ) {
            out.writeByte( itemIds[i].length );
            for( int j = itemIds[i].length - 1; j >= 0; j-- ) {
                out.writeByte( itemIds[i][j] );
                out.writeByte( itemQuantities[i][j][1] );
            }
        }
    }

    /**
     * Reads in the order save wrote. open must have run first, so the arrays exist and have at
     * least as many columns as were saved; amounts and names stay as open set them.
     */
    public static void load( DataInputStream in ) throws IOException {
        for( int i = 0; i < visibleRows; i++ ) {
            for( int j = in.readByte() - 1; j >= 0; j-- ) {
                itemIds[i][j] = in.readByte();
                itemQuantities[i][j][1] = in.readByte();
            }
        }
    }

    public static void clear() {
        itemIds = null;
    }

    public static void handleInput( int key ) {
        // Row moves clamp to 0..visibleRows-1 and do not wrap. selectedCol is kept, so the same
        // window column is selected on the new row.
        if( SoftKeys.isPressed( 256 ) ) {
            selectedRow--;
            if( selectedRow < 0 ) {
                selectedRow = 0;
            }
        } else if( SoftKeys.isPressed( 128 ) ) {
            selectedRow++;
            if( selectedRow > visibleRows - 1 ) {
                selectedRow = visibleRows - 1;
            }
        } else if( SoftKeys.isPressed( 64 ) ) {
            // Moving left past column 0 scrolls the row one item, and at its start wraps to the
            // end. With 6 items and 4 columns, offset 0 and column 0 become offset 2 and column 3,
            // which is item 5.
            selectedCol--;
            if( selectedCol < 0 ) {
                scrollOffset[ selectedRow ]--;
                if( scrollOffset[ selectedRow ] < 0 ) {
                    scrollOffset[ selectedRow ] = itemIds[ selectedRow ].length - visibleCols;
                    selectedCol = visibleCols - 1;
                } else {
                    selectedCol = 0;
                }
            }
        } else if( SoftKeys.isPressed( 32 ) ) {
            // With 6 items and 4 columns, offset 2 and column 3 would give offset 3; since 3+4 >
            // 6, both reset to 0.
            selectedCol++;
            if( selectedCol > visibleCols - 1 ) {
                scrollOffset[ selectedRow ]++;
                if( scrollOffset[ selectedRow ] + visibleCols > itemIds[ selectedRow ].length ) {
                    scrollOffset[ selectedRow ] = 0;
                    selectedCol = 0;
                } else {
                    selectedCol = visibleCols - 1;
                }
            }
        } else if( SoftKeys.isPressed( 16 ) || SoftKeys.isPressed( 4194304 ) ) {
            useSelected();
        }

        updateHint();
    }

    private static void updateHint() {
        int itemIndex = selectedCol + scrollOffset[ selectedRow ];
        // No message is shown when no uses are left, on a locked row, or on an empty slot (-1).
        if( GameState.itemUsesLeft <= 0 || selectedRow > maxRow || itemIds[ selectedRow ][ itemIndex ] == -1 ) {
            message = null;
            canUseItem = false;
            return;
        }

        int itemId = itemIds[ selectedRow ][ itemIndex ];
        int effectType = GameData.itemData[ itemId ][ 1 ];
        int effectValue = itemQuantities[ selectedRow ][ itemIndex ][ 0 ];
        canUseItem = true;

        // Type 1 also needs room: amount times column 8 of that stat's unitStats entry must pass
        // hasSupplyRoom, otherwise lockedText is shown.
        if( effectType == 1 ) {
            int statType = GameData.itemData[ itemId ][ 4 ];
            if( !game.hasSupplyRoom( GameState.playerId, effectValue * unitStats[ groupIndex ][ statType ][ 8 ], 35 ) ) {
                canUseItem = false;
            }
        }

        message = canUseItem ? null : lockedText;
    }

    private static void useSelected() {
        if( !canUseItem ) {
            return;
        }

        int itemIndex = selectedCol + scrollOffset[ selectedRow ];
        int itemId = itemIds[ selectedRow ][ itemIndex ];
        int effectType = GameData.itemData[ itemId ][ 1 ];
        int effectValue = itemQuantities[ selectedRow ][ itemIndex ][ 0 ];

        // Column 4 of itemData selects the stat. Any type other than 1 or 7 only uses up the item.
        switch( effectType ) {
            case 1:
                int statType = GameData.itemData[ itemId ][ 4 ];
                GameState.statModifiers.spawnUnits( statType, effectValue, true );
                break;
            case 7:
                statType = GameData.itemData[ itemId ][ 4 ];
                game.addStat( GameState.playerId, statType, effectValue );
                break;
        }

        // Only positive counts are decremented, so -1 stays unlimited. A count reaching 0 turns
        // the id into -1, which marks an empty slot.
        if( itemQuantities[ selectedRow ][ itemIndex ][ 1 ] > 0 ) {
            if( --itemQuantities[ selectedRow ][ itemIndex ][ 1 ] == 0 ) {
                itemIds[ selectedRow ][ itemIndex ] = -1;
            }
        }

        // Each use costs one of the shared GameState.itemUsesLeft, whatever the item's count.
        GameState.itemUsesLeft--;
        game.saveTextStats();
    }

    private static int getGridX() {
        // Centres the window right of the row images. Width 240, row image 40 and 4 icons of 20
        // give a base of 43, then 43 + (240-43-80)/2 = 101.
        int baseX = 3 + inventoryImage[ 0 ].getWidth();
        return baseX + ( ( GameApp.bufferWidth - baseX - visibleCols * GameState.iconWidth ) >> 1);
    }

    private static int getGridY() {
        // The grid ends 21 pixels above the bottom. Height 320, icon 20 and spacing 5 give a top
        // of 320 - 21 - 3*24 = 227.
        return GameApp.bufferHeight - 21 - 3 * (GameState.iconHeight + spacing - 1);
    }

    public static void paint( Graphics g ) {
        int textHeight = font.getHeight();
        int quantity = itemQuantities[ selectedRow ][ scrollOffset[ selectedRow ] + selectedCol ][ 1 ];
        String qtyText = new StringBuffer().append( qtyString )
                                           .append( quantity == -1 ? unlimitedString : Integer.toString( quantity ) ).toString();
        String itemName = itemNames[ selectedRow ][ scrollOffset[ selectedRow ] + selectedCol ];
        // When name and count don't fit on one line, the count moves to a second line and the
        // picture loses a line of height.
        boolean twoLineNameAndQty = font.stringWidth( qtyText ) + font.stringWidth( itemName ) > GameApp.bufferWidth - textHeight - 6;

        ClipStack.fillScreen( g, 0 );
        game.drawHud( g );

        int titleY = 16;
        font.drawString( g, titles[ maxRow ], GameApp.halfWidth, titleY, 17 );
        int imageAreaTop = titleY + textHeight;
        // The picture area runs from under the title to one line plus spacing above the grid, and
        // loses a further line for each of message and two-line name.
        int imageAreaHeight = getGridY() - imageAreaTop - spacing - textHeight;

        if( message != null ) {
            imageAreaHeight -= textHeight;
        }
        if( twoLineNameAndQty ) {
            imageAreaHeight -= textHeight;
        }

        backImage[ groupIndex ].drawRegion( g,0, 0,
                                            backImage[ groupIndex ].getWidth(),
                                            Math.min( backImage[ groupIndex ].getHeight(), imageAreaHeight ),
                                            0, GameApp.halfWidth, imageAreaTop, 17 );

        int textBottom = imageAreaTop + imageAreaHeight;
        font.drawString( g, itemName, 3, textBottom, 20 );

        if( twoLineNameAndQty ) {
            textBottom += textHeight;
            font.drawString( g, qtyText, 3, textBottom, 20 );
        } else {
            font.drawString( g, qtyText, GameApp.bufferWidth - 3, textBottom, 24 );
        }

        textBottom += textHeight;
        if( message != null ) {
            g.fillRect( 0, textBottom, GameApp.bufferWidth, textHeight );
            font.drawString( g, message, 3, textBottom, 20 );
            textBottom += textHeight;
        }

        for( int y = textBottom; y < GameApp.bufferHeight; y += GameState.backgroundTile.getHeight() ) {
            GameState.backgroundTile.draw( g, 0, y );
        }

        int gridY = getGridY();
        int gridX = getGridX();
        // The right arrow's position counts the 2-pixel gaps that drawRow leaves between icons.
        int arrowLeftX = gridX - 3;
        int arrowRightX = gridX + 3 + visibleCols * GameState.iconWidth + (visibleCols - 1) * 2;

        for( int row = 0; row < visibleRows; row++ ) {
            inventoryImage[ row ].draw( g, 3, gridY );
            drawRow( g, gridX, gridY, arrowLeftX, arrowRightX, itemIds[ row ], scrollOffset[ row ], visibleCols,
                     row == selectedRow ? selectedCol : -1, row > maxRow );
            gridY += GameState.iconHeight + spacing;
        }
    }

    private static void drawRow( Graphics g, int startX, int startY, int arrowLeftX, int arrowRightX,
                                 int[] items, int qty, int maxCols, int selectedCol, boolean itemLocked ) {
        // qty carries the row's scroll offset, so items[qty] is drawn first. At most maxCols icons
        // are drawn, each iconWidth+2 apart.
        int drawX = startX;
        int drawY = startY;
        int numItems = items.length > maxCols ? maxCols : items.length;

        for( int i = qty; i < qty + numItems; i++ ) {
            if( i == selectedCol + qty ) {
                // A white frame one pixel outside the icon; empty slots keep the frame but draw no
                // icon.
                g.setColor( 16777215 );
                g.drawRect( drawX - 1, drawY - 1, GameState.iconWidth + 1, GameState.iconHeight + 1 );
            }

            if( items[i] != -1 ) {
                GameState.itemIcons[ items[i] ].draw( g, drawX, drawY );
                if( itemLocked ) {
                    arrowImageBase.draw( g, drawX, drawY );
                }
            }
            drawX += GameState.iconWidth + 2;
        }

        // A left arrow shows when items are scrolled off the left; a right arrow shows when items
        // remain past the window.
        if( qty > 0 ) {
            GameState2.imageHud.drawTransformed( g, arrowLeftX, startY + (GameState.iconHeight >> 1), 10, 0 );
        }
        if( qty + maxCols < items.length ) {
            GameState2.imageHud.drawTransformed( g, arrowRightX, startY + (GameState.iconHeight >> 1), 6, 2 );
        }
    }
}
