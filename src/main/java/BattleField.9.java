import java.util.Random;

public final class BattleField extends GameScreen {
    
    /// margins ///
    public static final int boardMargin = MathUtil.getValue( 631, 3 ) ;
    public static final int viewWidth = GameScreen.screenWidth ;
    /**
     * The view excludes the board margin at the bottom of the screen.
     */
    public static final int viewHeight = GameScreen.screenHeight - boardMargin ;
    private static final int[] durations = { 500, 300, 500 } ;
    public static boolean fastMode ;
    /// map ///
    private static byte[] cellRank ; //cell type
    private static byte[] cellIndex ; //map cell to type index
    private static byte mapWidth ;
    private static byte mapHeight ;
    /// player ///
    private static byte playerCol ; //player coords
    private static byte playerRow ;
    private static byte facing ; //player facing
    /// units ///
    private static byte lastUnitIndex ;
    private static byte[] cellCol ; //current coords
    private static byte[] cellRow ;
    private static byte[][] unitStats ; //per-unit stats
    private static byte[] actorType ; //unit type
    private static byte[] unitState ;
    private static byte[] actorPhase ;
    public static boolean[] actorStuck ; //set when a restricted search found no path
    /// paths ///
    private static byte[][] pathCols ; //whole path coords
    private static byte[][] pathRows ;
    private static int[] pathIndex ; //current node
    private static byte[] pathLen ; //path length
    ///randomizer///
    private static Random random ;
    public static boolean confirmed = false ;
    public static boolean changed ;
    /// search state ///
    public static short[] costs ;
    public static byte[] heuristic ;
    public static short[] parents ;
    public static short[] heap ; //binary heap, root at index 1
    public static byte[] nodeState ; //0 new, 1 closed, 2 open
    public static short lastFound ;
    public static int expanded ;
    public static int heapSize ;
    private static Popup messagePanel ;
    private static Painter frontPainter ;
    private static Painter backPainter ;
    private static Painter barPainter ;

    ///Pathfind

    public static final boolean findPath ( int actorIndex, byte trgCol, byte trgRow ) {
        byte col = cellCol[actorIndex] ;
        byte row = cellRow[actorIndex] ;
        // Spell mode needs stat 0 equal to 2, no earlier failed restricted search, and phase 1.
        // Once a restricted search fails, actorStuck turns it off for later calls.
        boolean spell = unitStats[actorIndex][0] == 2 && !actorStuck[actorIndex] && actorPhase[actorIndex] == 1 ;
        // Cells are indexed row*mapWidth+col. All search arrays need mapWidth*mapHeight entries,
        // and the heap needs one more because it starts at 1.
        short st = (short) ( row * mapWidth + col ) ; //starting point index
        // Only nodeState is reset. Cost, heuristic and parent are written whenever a node is first
        // opened.
        for ( int i = 0 ; i < mapWidth * mapHeight ; i++ ) {
            nodeState[i] = 0 ; //clear setup
        }
        heuristic[st] = (byte) ( Math.abs( trgCol - col ) + Math.abs( trgRow - row ) ) ;
        costs[st] = 0 ;
        // The start is its own parent. Path walks stop at the node whose parent is itself.
        parents[st] = st ;
        nodeState[st] = 2 ;
        heap[1] = st ;
        heapSize = 1 ;
        expanded = 0 ;
        // On failure lastFound stays at the start, so getPathLength gives 1.
        lastFound = st ;
        short[] coords = null ;
        short backList = 0 ;
        if ( spell ) {
            // cells around the player that are closed to the search, and the cell behind the player
            coords = new short[16] ;
            int currB = 0 ;
            for ( byte dirRow = - 2 ; dirRow < 3 ; dirRow++ ) {
                for ( byte dirCol = - 2 ; dirCol < 3 ; dirCol++ ) {
                    if ( dirCol == 0 && dirRow == 0 )
                        continue ;
                    if ( playerRow + dirRow > mapHeight && playerCol + dirCol > mapWidth )
                        continue ;
                    switch ( facing ) {
                    case 0:
                        if ( dirCol == 0 && dirRow == 1 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirRow <= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 2:
                        if ( dirCol == -1 && dirRow == 0 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirCol >= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 4:
                        if ( dirCol == 0 && dirRow == -1 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirRow >= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 6:
                        if ( dirCol == 1 && dirRow == 0 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirCol <= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    default:
                        break ; }}} }
        while ( true ) {
            // An empty open heap means no route. In spell mode this also sets actorStuck, so the
            // next call searches without the barred cells.
            if ( heapSize == 0 ) {
                if ( spell )
                    actorStuck[actorIndex] = true ;
                return false ;
            }
            short currC = heap[1] ;
            // rev is the row of the popped node.
            byte rev = (byte) ( currC / mapWidth ) ;
            col = (byte) ( currC % mapWidth ) ;
            nodeState[currC] = 1 ;
            expanded++ ;
            heapSize-- ;
            // The last heap entry moves to the root and is sifted down. The heap is 1-based, so
            // the children of n are 2n and 2n+1.
            heap[1] = heap[heapSize + 1] ;
            // restore heap order from the root down
            short next = 1 ;
            while ( true ) {
                short node = next ;
                if ( (node << 1) + 1 <= heapSize ) {
                    // Priority is heuristic*10 + cost, so the Manhattan distance is in the same
                    // units as steps. For example, 3 cells away with cost 24 gives 54.
                    if ( (heuristic[heap[node]] * 10 + costs[heap[node]]) >=
                            (heuristic[heap[node << 1]] * 10 + costs[heap[node << 1]]) ) {
                        next = (short) (node << 1) ; }
                    // The smaller of the two children wins. On a tie the node still moves down,
                    // because the comparison is >=.
                    if ( (heuristic[heap[next]] * 10 + costs[heap[next]]) >=
                            (heuristic[heap[(node << 1) + 1]] * 10 + costs[heap[(node << 1) + 1]]) ) {
                        next = (short) ((node << 1) + 1) ; }
                } else if ( (node << 1) <= heapSize &&
                            (heuristic[heap[node]] * 10 + costs[heap[node]]) >=
                            (heuristic[heap[node << 1]] * 10 + costs[heap[node << 1]]) )
                    next = (short) (node << 1) ;
                
                if ( node == next )
                    break ;
                short swap = heap[node] ;
                heap[node] = heap[next] ;
                heap[next] = swap ; }
            
            for ( byte dirRow = - 1 ; dirRow <= 1 ; dirRow++ ) {
                for ( byte dirCol = - 1 ; dirCol <= 1 ; dirCol++ ) {
                    if ( dirRow == 0 && dirCol == 0 )
                        continue ;
                    byte nbCol = (byte) ( col + dirCol ) ;
                    byte nbRow = (byte) ( rev + dirRow ) ;
                    short nbInd = (short) ( nbRow * mapWidth + nbCol ) ;
                    if ( !isBlocked( nbCol, nbRow, false ) ) {
                        // a diagonal step also needs both side cells free
                        if ( dirCol != dirRow && dirCol != -dirRow || !isBlocked( nbCol, rev, false ) && !isBlocked( col, nbRow, false ) ) {
                            boolean stop = false ;
                            // The barred cells only apply while the cell behind the player has
                            // rank other than 1.
                            if ( spell && cellRank[cellIndex[backList]] != 1 ) {
                                for ( int i = 0 ; i < coords.length ; i++ ) {
                                    if ( coords[i] == nbInd ) {
                                        stop = true ;
                                        break ; }}
                                if ( stop )
                                    continue ;
                            }
                            // Live units of type 4, 5 or 6 occupy their cell and cannot be stepped
                            // through.
                            for ( int i = lastUnitIndex ; i > -1 ; i-- ) {
                                if ( unitState[i] == 1 && //if unit location is occupied
                                        (actorType[i] == 5 || actorType[i] == 4 || actorType[i] == 6)
                                        && cellCol[i] == nbCol && cellRow[i] == nbRow ) {
                                    stop = true ;
                                    break ; }
                            }
                            if ( !stop && nodeState[nbInd] != 1 ) {
                                int step ;
                                // A diagonal step costs 14 and a straight one 10, about 10 times
                                // the square root of 2.
                                if ( nbCol != col && nbRow != rev )
                                    step = 14 ;
                                else
                                    step = 10 ;
                                short nbCo = (short) ( step + costs[currC] ) ;
                                // Decrease-key: the node is found by a linear scan of the heap,
                                // then sifted up toward the root.
                                if ( nodeState[nbInd] == 2 ) {
                                    if ( nbCo < costs[nbInd] ) {
                                        costs[nbInd] = nbCo ;
                                        parents[nbInd] = currC ;
                                        for ( int currB = 1 ; currB <= heapSize ; currB++ ) {
                                            if ( heap[currB] == nbInd ) {
                                                for ( int N = currB ; N != 1 && (heuristic[heap[N]] * 10 + costs[heap[N]]) <
                                                        (heuristic[heap[(N >> 1)]] * 10 + costs[heap[(N >> 1)]]) ; N >>= 1 ) {
                                                    short swap = heap[(N >> 1)] ;
                                                    heap[(N >> 1)] = heap[N] ;
                                                    heap[N] = swap ; }
                                                break ; }
                                        }
                                    }
                                } else {
                                    // The goal is tested when a neighbour is first discovered, not
                                    // when it is popped. The search returns at once with the
                                    // target's cost and heuristic set to 0.
                                    if ( nbCol == trgCol && nbRow == trgRow ) {
                                        parents[nbInd] = currC ;
                                        nodeState[nbInd] = 1 ;
                                        costs[nbInd] = 0 ;
                                        heuristic[nbInd] = 0 ;
                                        expanded++ ;
                                        lastFound = nbInd ;
                                        return true ; }
                                    int currB = heapSize + 1 ;
                                    heap[currB] = nbInd ;
                                    nodeState[nbInd] = 2 ;
                                    costs[nbInd] = nbCo ;
                                    // The heuristic is stored in a byte. Distances above 127 would
                                    // wrap.
                                    heuristic[nbInd] = (byte) ( Math.abs( trgCol - nbCol ) + Math.abs( trgRow - nbRow ) ) ;
                                    parents[nbInd] = currC ;
                                    // Sift-up uses <=, so a new node rises above existing nodes
                                    // with equal priority.
                                    for ( ; currB != 1
                                          && (heuristic[heap[currB]] * 10 + costs[heap[currB]]) <=
                                          (heuristic[heap[(currB >> 1)]] * 10 + costs[heap[(currB >> 1)]]) ;
                                          currB >>= 1 ) {
                                        short swap = heap[(currB >> 1)] ;
                                        heap[(currB >> 1)] = heap[currB] ;
                                        heap[currB] = swap ; }
                                    heapSize++ ; }}}}}}
        }
    }



    private static boolean buildPath ( int actorIndex, byte trgCol, byte trgRow ) {
        // The length counts the start cell as well as the last found cell.
        int pathLenFull = getPathLength() ;
        if ( pathLenFull <= 0 ) {
            System.out.println( "Enemy " + actorIndex + " got stuck." );
            return false ; }
        int dif = 0 ;
        // Paths longer than capacity-1 are cut short. For example, 10 nodes with capacity 6 gives
        // dif 5 and pathLen 5.
        if ( ( dif = pathLenFull - ( pathCols[actorIndex].length - 1 ) ) > 0 )
            pathLenFull = pathCols[actorIndex].length - 1 ;
        pathLen[actorIndex] = (byte) pathLenFull ;
        pathIndex[actorIndex] = 0 ;
        short currA = lastFound ;
        pathLenFull-- ;
        // walk back from the last found node, skipping nodes that do not fit
        while ( true ) {
            if ( dif <= 0 ) {
                pathCols[actorIndex][pathLenFull] = (byte) ( currA % mapWidth ) ;
                pathRows[actorIndex][pathLenFull] = (byte) ( currA / mapWidth ) ;
                pathLenFull--; }
            else dif-- ;
            if ( currA == parents[currA] ) break ;
            currA = parents[currA] ;
        }
        return true ;
    }

    public static final int getPathLength () {
        // An index of 0 or less counts as a one-cell path.
        if ( lastFound <= 0 )
            return 1 ;
        short currB = lastFound ;
        int len = 0 ;
        while ( true ) {
            len++ ;
            if ( currB == parents[currB] )
                break ;
            currB = parents[currB] ;
        }
        return len ;
    }

    ///graphics

    private static void drawFigure ( int atX, int atY, byte dir, byte angleIndex ) {
        // Directions run clockwise from 0 (up) in eighths. Even values 0, 2, 4 and 6 are up,
        // right, down and left.
        int currB = angleOf( dir, false ) ;
        switch ( dir ) {
        case 0:
            atY -= MathUtil.getValue(183, 3) - 5 ;
            break ;
        case 1:
            atY -= MathUtil.getValue(183, 3)>>1 ;
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 2:
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 3:
            atY += MathUtil.getValue(183, 3)>>1 ;
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 4:
            atY += MathUtil.getValue(183, 3)>>1 ;
            break ;
        case 5:
            atY += MathUtil.getValue(183, 3)>>1 ;
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 6:
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 7:
            atY -= MathUtil.getValue(183, 3)>>1 ;
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        default:
            break ; }
        barPainter.drawRotated( angleIndex << 1, atX, atY, 40, 32, currB, 20, 150, 50 ) ;
    }

    private static void drawMarker ( int atX, int atY, byte markerIndex, byte currB, boolean red ) {
        // The red marker uses the mirrored angle table.
        int angle = angleOf( markerIndex, red ) ;
        frontPainter.drawRotated( ( currB<<1 ), atX, atY - 7, 40, 32, angle, 40, 300, 50 ) ;
    }

    private static void drawBar ( int atX, int atY, byte currB, byte angleIndex ) {
        short angle = (short) angleOf( currB, false ) ;
        backPainter.drawRotated( ( angleIndex<<1 ), atX, atY - 7, 40, 32, angle, 40, 300, 50 ) ;
    }

    private static void drawHealth ( int atX, int atY ) {
        backPainter.draw( 30, atX, atY - 10, 40, 32, 600, 100 ) ;
    }

    /**
     * In the plain table, up is 180 and right is 90. Values outside 0..7 give 0.
     */
    public static final int angleOf ( byte angleIndex, boolean mirror ) {
        int angle = 0 ;
        if ( mirror )
            switch ( angleIndex ) {
            case 0:
                angle = 0 ;
                break ;
            case 1:
                angle = 270 ;
                break ;
            case 2:
                angle = 135 ;
                break ;
            case 3:
                angle = 315 ;
                break ;
            case 4:
                angle = 180 ;
                break ;
            case 5:
                angle = 225 ;
                break ;
            case 6:
                angle = 90 ;
                break ;
            case 7:
                angle = 45 ;
                break ;
            default:
                break ; }
        else
            switch ( angleIndex ) {
            case 0:
                angle = 180 ;
                break ;
            case 1:
                angle = 135 ;
                break ;
            case 2:
                angle = 90 ;
                break ;
            case 3:
                angle = 45 ;
                break ;
            case 4:
                angle = 0 ;
                break ;
            case 5:
                angle = 315 ;
                break ;
            case 6:
                angle = 270 ;
                break ;
            case 7:
                angle = 225 ;
                break ;
            default:
                break ; }
        return angle ;
    }

    private static boolean inBounds ( int atX, int atY, int off ) {
        // off lets a sprite lie partly outside the view and still count as inside.
        if ( atX > viewWidth + off || atX < - off
                || atY > viewHeight + off || atY < - off )
            return false ;
        return true ;
    }

    public static final int toUnsigned ( byte b ) {
        // Maps a signed byte to 0..255. For example, -1 becomes 255.
        return (int) b & 0xFF ;
    }

    public static final int nextRandom () {
        return random.nextInt() ;
    }

}
