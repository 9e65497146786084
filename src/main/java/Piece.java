/**
 * Runs the board pieces of a tile-based action game, such as the player, pushable blocks, floor
 * triggers, items, projectiles and enemies, all in one class that switches on the inherited kind
 * number. Each tick, updateTick counts down the piece's timers and then dispatches by kind and
 * phase to interaction, updateBehavior, updateEnemy and the attack helpers. These move the piece
 * through moveWithRedraw, which keeps the board marks in Engine.canvas in step with the cell
 * position. Most moves are first checked by canMove, which probes a pixel point ahead and fills
 * tileCode and two occupant ids. Many helpers hand results through the static Engine.resultTile,
 * so a caller must copy a value out of it before the next probe or step call. applyActionFacing
 * turns an event and a facing into an animation frame, and initActionFacing maps a frame back to
 * its animation.
 */
public class Piece extends Actor {

    /**
     * Cell coordinates of the piece. setPosition, syncPosition, pushMove and stepTowardTarget keep
     * it in step with the pixel, and the board marks are written at this cell.
     */
    Point position;
    /**
     * Cell the piece is heading for. advanceTarget and setTargetCell always set it together with
     * anchor, and kind 42 starts with a copy of position.
     */
    Point target;
    /**
     * Pixel point of target, as given by pointAt. Moving kinds test their pixel against it with
     * Engine.isPointBeyondEdge to tell when the target cell is reached, and kind 42 walks back to
     * it.
     */
    Point anchor;
    Point spare;
    /**
     * Starting cell passed to the six-argument constructor, which also places the piece there with
     * setPosition.
     */
    int startX;
    int startY;
    /**
     * Direction 0 to 3. turnRight, turnLeft and reverse keep values in that range, and setFacing
     * also picks the sprite flip from it.
     */
    int facing;
    /**
     * Pixels moved per step. The default of 2 matters to kind 2, which releases the player once
     * its own speed passes the leader's, so with the player at 2 the link breaks when the block
     * reaches 3.
     */
    int speed = 2;
    /**
     * Vertical speed of kind 40. updateTick adds it to pixel.z each tick and adds turnDelta to it
     * while the piece is off the ground.
     */
    int pending = 0;
    /**
     * Knockback direction stored by takeHit and read by tickCooldown.
     */
    int lastX;
    /**
     * Remaining knockback length. tickCooldown lowers it by one each tick and then moves the piece
     * by what is left.
     */
    int cooldown;
    /**
     * Added to pending on every airborne tick of kind 40, so the upward speed drops by one per
     * tick until z returns to 0.
     */
    static int turnDelta = -1;
    /**
     * Board layer index passed to setTileAndOffset, and the first key in hasPriorityOver. It is
     * changed through setRedrawPriority so that the mark at the old layer is cleared first.
     */
    int redrawPriority;
    /**
     * Id that placeOnBoard writes into the board cell. occupantIdAt reports it for the piece
     * standing there, 0 means no piece, and callers index Engine.canvas.objects with the id minus
     * 1.
     */
    int slot = -1;
    /**
     * Index of the cell last handled by attackCell, used there to read the cell's type and fields.
     */
    int cellIndex;
    /**
     * Board code of the last probed or scanned cell. Codes 0 and 98 are the only ones canMove can
     * let through, and 99 blocks except in the cases canMove spells out.
     */
    int tileCode;
    /**
     * Ids of the pieces in board layers 0 and 1 of the last probed or scanned cell, or 0 for an
     * empty layer.
     */
    int occupantId0;
    int occupantId1;
    int ticksLeft;
    /**
     * Set when an enemy's step would run into the player, in canMove and chooseNextAction. The
     * attack updates read it to decide whether to hit the player, then clear it.
     */
    boolean threatened;
    /**
     * Makes phase 11 of the player spawn one summon per event 11. updateTick clears it right after
     * calling spawnSummon.
     */
    boolean summonPending;
    boolean shielded;
    /**
     * Set by attach and cleared by detach. On a code-98 cell with no layer-0 piece, interaction
     * starts event 7 only while this is false.
     */
    boolean linked;
    boolean dirty;
    boolean charging;
    /**
     * While true, takeHit ignores hits and paint draws the player only on even moveTimer values.
     * updateTick clears it once moveTimer reaches 0.
     */
    boolean waiting;
    /**
     * Set only for kind 1. It makes updateTick pass the pixel position to
     * Engine.canvas.updateMarker each tick.
     */
    boolean hasMarker;
    /**
     * Partner set on both sides by canMoveToOther, so the player and the block being pushed refer
     * to each other here.
     */
    Piece leader;
    /**
     * Partner set on both sides by attach. Kind 13 uses it to carry the player along.
     */
    Piece follower;
    Piece partner;
    /**
     * Damage the player takes from bumping into kind 18 on stages below 53.
     */
    static int baseDelay = 10;
    int typeIndex;
    /**
     * General countdown in ticks that updateTick lowers toward 0. Per kind it times a walk, a
     * pause, a blink period, or the life span of kind 22.
     */
    int moveTimer;
    /**
     * Ticks until the player may summon again. Set to spawnDelay after each summon.
     */
    int spawnTimer;
    /**
     * Counts the ticks a push direction has been held, so that pushLinked runs only every few
     * ticks.
     */
    int idleTicks;
    /**
     * Wait of 24 ticks between two player summons.
     */
    static int spawnDelay = 12 * 2;
    /**
     * Static, so every piece shares it. With 0 the action key starts event 10 and with 1 it
     * summons, and it can only become 1 while hasItem[11] is set.
     */
    static int blinkPhase = 0;
    /**
     * Hit points. takeHit clamps them at 0, and the player and the enemies turn to event 3 when
     * they reach 0.
     */
    int health;
    int extra;
    /**
     * Amount this piece deals through takeHit. For kind 22 it is the health given back to the
     * player instead.
     */
    int damage;
    int pendingCount;
    /**
     * Pixel offsets of each part of a multi-part shape from the piece's pixel, one row per shape.
     * Rows have 4 or 6 entries. paint draws kind 13 at every offset, and shapeOverlaps tests every
     * offset.
     */
    static int[][] dxTable = {{0, 16, -16, 0}, {0, 16, -16, 0, -32, -16}, {0, 16, -16, 0, 32, 16}};
    /**
     * Vertical offsets that match dxTable entry for entry. Both tables are read with the same part
     * index, so their rows must stay the same length.
     */
    static int[][] dyTable = {{0, -8, -8, -16}, {0, -8, -8, -16, -16, -24}, {0, -8, -8, -16, -16, -24}};
    /**
     * Row of dxTable and dyTable for this piece, copied from typeIndex for kind 13 by initShape.
     * Only 0, 1 and 2 are valid rows.
     */
    int shapeIndex;
    int shapeSize;

    public Piece(int x, int y) {
        super(x, y);
        // Runs before the four points below are allocated, with y used as the frame.
        // initActionFacing only reads kind and facing and calls setFacing, which is why it can run
        // this early.
        initAction(y);
        position = new Point();
        target = new Point();
        anchor = new Point();
        spare = new Point();
    }

    /**
     * No cell is given here, so kind 42 copies a position that has not been set into target in
     * applyKindStats.
     */
    public Piece(int x, int y, int z) {
        this(x, y);
        redrawPriority = z;
        applyKindStats();
    }

    public Piece(int x, int y, int z, int typeIdx, int sx, int sy) {
        this(x, y);
        redrawPriority = z;
        startX = sx;
        startY = sy;
        // Position must be set before applyKindStats, because kind 42 copies it into target there.
        setPosition(sx, sy);
        // typeIndex must be set before applyKindStats, because initShape reads it for kind 13.
        setTypeIndex(typeIdx);
        applyKindStats();
    }

    /**
     * Afterwards any method that reads position, target, anchor or spare throws
     * NullPointerException, so the piece must no longer be ticked, probed or drawn.
     */
    void clearTargets() {
        position = null;
        target = null;
        anchor = null;
        spare = null;
    }

    /**
     * Sets speed, health and damage per kind. Kinds without a case keep the field defaults: speed
     * 2, health and damage 0. Enemy health may depend on difficulty; for example kind 41 gets 40
     * when difficulty is 1 and 60 otherwise.
     */
    void applyKindStats() {
        switch (kind) {
            case 1: {
                hasMarker = true;
                health = 200;
                damage = 15;
                // Puts the player into its idle frame for the current facing.
                applyAction(0);
                break;
            }
            case 5: {
                speed = 1;
                initShape();
                moveTimer = 0;
                damage = 10;
                break;
            }
            case 13: {
                speed = 1;
                initShape();
                break;
            }
            case 18: {
                damage = 10;
                break;
            }
            case 19: {
                damage = 20;
                break;
            }
            case 20:
            case 23: {
                damage = 10;
                break;
            }
            case 22: {
                // Kind 22 lives 72 ticks. paint blinks it once moveTimer drops below 12, and
                // updateTick ends it with event 19 when the timer reaches 0.
                moveTimer = 12 * 6;
                damage = 20;
                break;
            }
            case 40: {
                health = GameCanvas.difficulty == 1 ? 20 : 40;
                damage = 3;
                break;
            }
            case 41: {
                health = GameCanvas.difficulty == 1 ? 40 : 60;
                damage = 10;
                speed = 1;
                break;
            }
            case 42: {
                health = GameCanvas.difficulty == 1 ? 15 : 30;
                damage = 1;
                // Kind 42 starts its patrol target at its own cell, and its pixel timer starts at
                // 16. updateBehavior sets the timer again after each step.
                target.set(position);
                pixel.setTimer(16);
                break;
            }
            case 43: {
                speed = 1;
                health = 150;
                damage = 10;
                break;
            }
            case 44: {
                speed = 1;
                health = 200;
                damage = 20;
                break;
            }
            default: {
                break;
            }
        }
    }

    void setTypeIndex(int typeIdx) {
        typeIndex = typeIdx;
    }

    void initShape() {
        // Only kind 13 is handled. For kind 5, which also calls this, shapeIndex and shapeSize
        // stay 0, so shapeOverlaps tests no part. Example: typeIndex 1 gives shapeSize 6.
        switch (kind) {
            case 13: {
                shapeIndex = typeIndex;
                shapeSize = dxTable[shapeIndex].length;
                break;
            }
            default: {
                break;
            }
        }
    }

    // Pixel position to cell position.
    Point cellPoint(int px, int py) {
        // Uses tile size index 1 and the same last argument as pointAt, so the two conversions use
        // one grid.
        return Engine.centerOfTile(px, py, Engine.canvas.tileSizeX[1], Engine.canvas.tileSizeY[1], 1);
    }

    // Cell position to pixel position.
    Point pointAt(int cellX, int cellY) {
        return Engine.tileAtPixelWithOffset(cellX, cellY, Engine.canvas.tileSizeX[1], Engine.canvas.tileSizeY[1], 1);
    }

    /**
     * Places the piece on a cell. position takes the cell, and pixel takes that cell's point from
     * pointAt.
     */
    void setPosition(int cellX, int cellY) {
        position.set(cellX, cellY);
        pixel.set(pointAt(cellX, cellY));
    }

    /**
     * target.set copies the shared Engine.resultTile that stepFrom returns before pointAt runs.
     * anchor then holds the pixel point of the new target.
     */
    void advanceTarget(int dir) {
        target.set(stepFrom(position.x, position.y, dir));
        anchor.set(pointAt(target.x, target.y));
    }

    /**
     * Like advanceTarget but with an explicit cell. Kind 42 passes target's own fields, so for
     * that caller only anchor changes.
     */
    void setTargetCell(int cellX, int cellY) {
        target.set(cellX, cellY);
        anchor.set(pointAt(target.x, target.y));
    }

    /**
     * The reverse of setPosition: the pixel is given, and the cell is derived from it.
     */
    void syncPosition(int px, int py) {
        pixel.set(px, py);
        position.set(cellPoint(pixel.x, pixel.y));
    }

    /**
     * Picks the sprite flip from the direction. Most kinds flip for 0 and 1. Kinds 43 and 44 flip
     * for the odd directions 1 and 3. A value outside 0 to 3 leaves the flip alone but is still
     * stored.
     */
    void setFacing(int dir) {
        if (kind != 43 && kind != 44) {
            switch (dir) {
                case 0:
                    setFlip(1);
                    break;
                case 1:
                    setFlip(1);
                    break;
                case 2:
                    setFlip(0);
                    break;
                case 3:
                    setFlip(0);
                    break;
                default:
                    break;
            }
        } else {
            switch (dir) {
                case 0:
                    setFlip(0);
                    break;
                case 1:
                    setFlip(1);
                    break;
                case 2:
                    setFlip(0);
                    break;
                case 3:
                    setFlip(1);
                    break;
                default:
                    break;
            }
        }
        facing = dir;
    }

    /**
     * The + binds before &, so this is (dir + 1) mod 4; for example, 3 gives 0.
     */
    int turnRight(int dir) {
        return dir + 1 & 3;
    }

    /**
     * Adding 3 mod 4 turns the other way without going negative; for example, 0 gives 3.
     */
    int turnLeft(int dir) {
        return dir + 3 & 3;
    }

    /**
     * Returns the opposite direction, pairing 0 with 2 and 1 with 3. Any other value comes back
     * unchanged.
     */
    int reverse(int dir) {
        switch (dir) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
            default:
                return dir;
        }
    }

    void faceAway(int dir) {
        setFacing(reverse(dir));
    }

    /**
     * Plays an event with the current facing. Most state changes in this class go through here.
     */
    public void applyAction(int event) {
        applyActionFacing(facing, event);
    }

    /**
     * Turns an event number into a frame for this kind. Many kinds have a second frame set for
     * facings 0 and 3 at a fixed offset: 8 for kind 1, 3 for kind 16, 4 for kind 40, 6 for kind 41
     * and 5 for kinds 43 and 44. For example, kind 40 with event 2 at facing 3 gets frame 6. The
     * event goes to setAnimation, and the phase cases in updateTick and updateEnemy use the same
     * numbers.
     */
    public void applyActionFacing(int facing, int event) {
        int action = 0;
        // Every new event starts with moveMode 0. The enemy updates read moveMode later to time
        // leaps, summons and hits.
        setMoveMode(0);
        this.facing = facing;
        switch (kind) {
            case 1: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 8;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 9;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 2:
                    case 7: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 14;
                                break;
                            default:
                                action = 6;
                                break;
                        }
                        // Events 2 and 7 end any push by dropping the leader link on both sides.
                        unlinkLeader();
                        break;
                    }
                    case 3: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 15;
                                break;
                            default:
                                action = 7;
                                break;
                        }
                        break;
                    }
                    case 10: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 10;
                                break;
                            default:
                                action = 2;
                                break;
                        }
                        break;
                    }
                    case 11: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 11;
                                break;
                            default:
                                action = 3;
                                break;
                        }
                        break;
                    }
                    case 12: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 12;
                                break;
                            default:
                                action = 4;
                                break;
                        }
                        break;
                    }
                    case 13: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 13;
                                break;
                            default:
                                action = 5;
                                break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 5:
            case 2:
            case 13:
            case 4: {
                switch (event) {
                    case 0:
                    case 1:
                    case 7: {
                        action = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 7:
            case 3:
            case 17:
            case 6: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 2: {
                        action = 2;
                        break;
                    }
                    case 3: {
                        action = 1;
                        break;
                    }
                    case 9: {
                        action = 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 24:
            case 9:
            case 8:
            case 10: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 2:
                    case 3: {
                        action = 1;
                        break;
                    }
                    case 4: {
                        action = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 11: {
                switch (event) {
                    case 3: {
                        // Picks the frame opposite to the inherited parity: parity 0 gives 1, and
                        // parity 1 gives 0.
                        action = this.parity + 1 & 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                // Kind 12 normally sits on layer 1, and only event 6 moves it to layer 0. Each
                // event changes its redraw priority through setRedrawPriority, which clears the
                // old mark first.
                setLayer(1);
                switch (event) {
                    case 0: {
                        setRedrawPriority(1);
                        action = 0;
                        break;
                    }
                    case 3: {
                        setRedrawPriority(1);
                        action = 1;
                        break;
                    }
                    case 6: {
                        setRedrawPriority(2);
                        setLayer(0);
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 3: {
                        action = 1;
                        break;
                    }
                    case 8: {
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 16: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 3;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 5;
                                break;
                            default:
                                action = 2;
                                break;
                        }
                        break;
                    }
                    case 3: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 4;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 18: {
                switch (event) {
                    case 0: {
                        action = 0;
                        setRedrawPriority(1);
                        break;
                    }
                    case 2: {
                        action = 2;
                        break;
                    }
                    case 3: {
                        action = 1;
                        setRedrawPriority(0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 19: {
                setFacing(facing);
                switch (event) {
                    case 1: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 0;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 5: {
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 20:
            case 23: {
                setFacing(facing);
                switch (event) {
                    case 1: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 0;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 5: {
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 21: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 1: {
                        // There is no default here, so a facing outside 0 to 3 keeps frame 0.
                        switch (facing) {
                            case 3:
                            case 0:
                                action = 0;
                                break;
                            case 2:
                            case 1:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        action = 2;
                        break;
                    }
                    case 3: {
                        action = 3;
                        break;
                    }
                    case 4: {
                        action = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 22: {
                action = 0;
                break;
            }
            case 40: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 4: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 4;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 5;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 6;
                                break;
                            default:
                                action = 2;
                                break;
                        }
                        break;
                    }
                    case 3: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 7;
                                break;
                            default:
                                action = 3;
                                break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 41: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 6;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 7;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 8;
                                break;
                            default:
                                action = 2;
                                break;
                        }
                        break;
                    }
                    case 3: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 9;
                                break;
                            default:
                                action = 3;
                                break;
                        }
                        break;
                    }
                    case 4: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 10;
                                break;
                            default:
                                action = 4;
                                break;
                        }
                        break;
                    }
                    case 5: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 11;
                                break;
                            default:
                                action = 5;
                                break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 42: {
                switch (event) {
                    case 0:
                    case 1:
                    case 4: {
                        // Kind 42 sets the flip directly rather than through setFacing: facings 0
                        // and 2 are drawn unflipped, and 1 and 3 flipped.
                        switch (facing) {
                            case 0:
                            case 2:
                                setFlip(0);
                                break;
                            default:
                                setFlip(1);
                                break;
                        }
                        action = 0;
                        break;
                    }
                    case 2: {
                        action = 1;
                        break;
                    }
                    case 3: {
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 43:
            case 44: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 5;
                                break;
                            default:
                                action = 0;
                                break;
                        }
                        break;
                    }
                    case 1:
                    case 4:
                    case 8: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 6;
                                break;
                            default:
                                action = 1;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 7;
                                break;
                            default:
                                action = 2;
                                break;
                        }
                        break;
                    }
                    case 10:
                    case 3: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 8;
                                break;
                            default:
                                action = 3;
                                break;
                        }
                        break;
                    }
                    case 5:
                    case 6:
                    case 9: {
                        switch (facing) {
                            case 0:
                            case 3:
                                action = 9;
                                break;
                            default:
                                action = 4;
                                break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Event 19 changes the animation but keeps the current frame.
        setAnimation(event);
        if (event != 19) setFrame(action);
    }

    /**
     * Frame-first counterpart of applyAction, used by the first constructor.
     */
    void initAction(int event) {
        initActionFacing(facing, event);
    }

    // Maps a frame index back to its animation.
    void initActionFacing(int facing, int event) {
        // Works as the inverse of the tables in applyActionFacing: the event argument is a frame,
        // and action becomes the animation. For kind 40, frame 5 (event 1 at facing 0 or 3) maps
        // back to animation 1. For kind 1, both frame 2 and frame 10 map to animation 10.
        int action = 0;
        this.facing = facing;
        setMoveMode(0);
        switch (kind) {
            case 1: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 8: {
                        action = 0;
                        break;
                    }
                    case 1:
                    case 9: {
                        action = 1;
                        break;
                    }
                    case 2:
                    case 10: {
                        action = 10;
                        break;
                    }
                    case 3:
                    case 11: {
                        action = 11;
                        break;
                    }
                    case 4:
                    case 12: {
                        action = 12;
                        break;
                    }
                    case 5:
                    case 13: {
                        action = 13;
                        break;
                    }
                    case 6:
                    case 14: {
                        action = 2;
                        break;
                    }
                    case 7:
                    case 15: {
                        action = 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2:
            case 4:
            case 11: {
                action = 0;
                break;
            }
            case 6:
            case 7:
            case 3:
            case 17:
            case 18: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 1: {
                        action = 3;
                        break;
                    }
                    case 2: {
                        action = 2;
                        break;
                    }
                    case 3: {
                        action = 9;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 13:
            case 5: {
                switch (event) {
                    case 0: {
                        action = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 24:
            case 9:
            case 8:
            case 10: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 2:
                    case 1: {
                        action = 3;
                        break;
                    }
                    case 3: {
                        action = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (event) {
                    case 0: {
                        action = 0;
                        // Kind 12 is visible for frames 0 and 1 and hidden for frame 2.
                        visible = true;
                        break;
                    }
                    case 1: {
                        action = 3;
                        visible = true;
                        break;
                    }
                    case 2: {
                        action = 6;
                        visible = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 14: {
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 1: {
                        action = 3;
                        break;
                    }
                    case 2: {
                        action = 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 16: {
                switch (event) {
                    case 0:
                    case 3: {
                        action = 0;
                        break;
                    }
                    case 1:
                    case 4: {
                        action = 3;
                        break;
                    }
                    case 2:
                    case 5: {
                        action = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 19: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 1: {
                        action = 1;
                        break;
                    }
                    case 2: {
                        action = 5;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 20:
            case 23: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 1: {
                        action = 1;
                        break;
                    }
                    case 2: {
                        action = 5;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 21: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 1: {
                        action = 1;
                        break;
                    }
                    case 2: {
                        action = 2;
                        break;
                    }
                    case 3: {
                        action = 3;
                        break;
                    }
                    case 4: {
                        action = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 22: {
                action = 0;
                break;
            }
            case 40: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 4: {
                        action = 0;
                        break;
                    }
                    case 1:
                    case 5: {
                        action = 1;
                        break;
                    }
                    case 2:
                    case 6: {
                        action = 2;
                        break;
                    }
                    case 3:
                    case 7: {
                        action = 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 41: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 6: {
                        action = 0;
                        break;
                    }
                    case 1:
                    case 7: {
                        action = 1;
                        break;
                    }
                    case 2:
                    case 8: {
                        action = 2;
                        break;
                    }
                    case 3:
                    case 9: {
                        action = 3;
                        break;
                    }
                    case 4:
                    case 10: {
                        action = 4;
                        break;
                    }
                    case 5:
                    case 11: {
                        action = 5;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 42: {
                setFacing(facing);
                switch (event) {
                    case 0: {
                        action = 0;
                        break;
                    }
                    case 1: {
                        action = 2;
                        break;
                    }
                    case 2: {
                        action = 3;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 43:
            case 44: {
                setFacing(facing);
                switch (event) {
                    case 0:
                    case 5: {
                        action = 0;
                        break;
                    }
                    case 6:
                    case 1: {
                        action = 1;
                        break;
                    }
                    case 2:
                    case 7: {
                        action = 2;
                        break;
                    }
                    case 3:
                    case 8: {
                        action = 3;
                        break;
                    }
                    case 4:
                    case 9: {
                        action = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        setAnimation(action);
        setFrame(event);
    }

    /**
     * Compares redraw priority, then cell row, cell column, pixel y and pixel x, with lower values
     * first. Two equal pieces give false in both directions. Example: with the same priority and
     * row, a piece in column 3 comes before one in column 5.
     */
    boolean hasPriorityOver(Piece other) {
        if (redrawPriority < other.redrawPriority) return true;
        if (redrawPriority > other.redrawPriority) return false;
        if (position.y < other.position.y) return true;
        if (position.y > other.position.y) return false;
        if (position.x < other.position.x) return true;
        if (position.x > other.position.x) return false;
        if (pixel.y < other.pixel.y) return true;
        if (pixel.y > other.pixel.y) return false;
        if (pixel.x < other.pixel.x) return true;
        return false;
    }

    /**
     * Moves the pixel t units in direction angle and derives the cell again. With t 0 it returns
     * at once, so the cell is not recomputed.
     */
    void pushMove(int angle, int t) {
        if (t == 0) return;
        Engine.moveByAmount(pixel, angle, t);
        position.set(cellPoint(pixel.x, pixel.y));
    }

    /**
     * The kinds listed first move without touching board marks. Every other kind clears its mark,
     * moves, then writes the mark at the new cell; the order matters because both marks use
     * position.
     */
    void moveWithRedraw(int angle, int distance) {
        if (distance == 0) return;
        switch (kind) {
            case 1:
            case 5:
            case 13:
            case 19:
            case 20:
            case 22:
            case 23:
            case 42: {
                pushMove(angle, distance);
                break;
            }
            default: {
                eraseFromBoard();
                pushMove(angle, distance);
                placeOnBoard();
                break;
            }
        }
    }

    /**
     * The erase must run while the old priority is still stored, since that value selects the
     * layer to clear.
     */
    void setRedrawPriority(int newZ) {
        eraseFromBoard();
        redrawPriority = newZ;
        placeOnBoard();
    }

    /**
     * Writes 0 into this cell's layer, which occupantIdAt reads back as empty.
     */
    void eraseFromBoard() {
        Engine.canvas.setTileAndOffset(position.x, position.y, 0, redrawPriority);
    }

    void placeOnBoard() {
        Engine.canvas.setTileAndOffset(position.x, position.y, slot, redrawPriority);
    }

    /**
     * Fills tileCode and both occupant ids for a step of length t. probeMove runs last, so
     * Engine.resultTile holds the probe point on return, and canMove reads it right after.
     */
    void setProbeDirection(int px, int py, int dir, int t) {
        tileCode = evaluateTile(px, py, dir, t);
        occupantId0 = evaluateMove(px, py, dir, t, 0);
        occupantId1 = evaluateMove(px, py, dir, t, 1);
        probeMove(px, py, dir, t);
    }

    /**
     * Reads the cell stored in target, which pushLinked checks before letting a block slide.
     */
    void scanTarget() {
        tileCode = Engine.canvas.tileCodeAt(target.x, target.y);
        occupantId0 = occupantIdAt(target.x, target.y, 0);
        occupantId1 = occupantIdAt(target.x, target.y, 1);
    }

    void scanPosition() {
        tileCode = Engine.canvas.tileCodeAt(position.x, position.y);
        occupantId0 = occupantIdAt(position.x, position.y, 0);
        occupantId1 = occupantIdAt(position.x, position.y, 1);
    }

    /**
     * Links both pieces as each other's leader and starts event 12, the player phase in which
     * updateTick calls pushLinked.
     */
    void engage(Piece other) {
        canMoveToOther(other);
        applyAction(12);
    }

    // Pushes the grabbed piece one cell further in the given direction.
    void pushLinked(int dir) {
        // Only kinds 2, 3, 4 and 17 can be pushed, and only while idle in phase 0. A block that is
        // already moving is left alone.
        if (leader != null) {
            switch (leader.kind) {
                case 2:
                case 3:
                case 4:
                case 17: {
                    if (leader.phase != 0) {
                        return;
                    }
                    leader.advanceTarget(dir);
                    leader.scanTarget();
                    // Codes 0 and 98 start the slide. Code 99 releases the grip. Other codes
                    // change nothing, so the player tries again on a later tick.
                    switch (leader.tileCode) {
                        case 0:
                        case 98: {
                            // A layer-1 piece on the target cell stops the push: the block is
                            // reset, the link is dropped on both sides, and the player goes idle.
                            if (leader.occupantId1 != 0) {
                                leader.resetToIdle();
                                unlinkLeader();
                                applyAction(0);
                                break;
                            }
                            leader.facing = dir;
                            // In phase 1, updateTick hands kinds 2, 3, 4 and 17 to updateBehavior
                            // on every tick.
                            leader.phase = 1;
                            applyAction(13);
                            break;
                        }
                        case 99: {
                            leader.resetToIdle();
                            unlinkLeader();
                            applyAction(0);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // With no block held there is nothing to push, so the player drops back to idle.
            applyAction(0);
        }
    }

    /**
     * Links both pieces through follower. Nothing happens in phase 7 or when other is null.
     */
    void attach(Piece other) {
        if (phase == 7) {
            return;
        }
        if (other == null) {
            return;
        }
        this.follower = other;
        other.follower = this;
        linked = true;
    }

    /**
     * Clears the follower link on both sides as well as the linked flag.
     */
    void detach() {
        linked = false;
        if (follower != null) {
            if (follower.follower != null) {
                follower.follower = null;
            }
            follower = null;
        }
    }

    /**
     * Sets the leader link on both sides. null is ignored, which leaves any old link in place.
     */
    void canMoveToOther(Piece other) {
        if (other == null) {
            return;
        }
        leader = other;
        other.leader = this;
    }

    /**
     * Clears the leader link on both sides.
     */
    void unlinkLeader() {
        if (leader != null) {
            if (leader.leader != null) {
                leader.leader = null;
            }
            leader = null;
        }
    }

    /**
     * Stops a block: speed becomes 0, the pixel snaps back to its cell's point, and phase 1
     * returns to 0. Other phases are left as they are.
     */
    void resetToIdle() {
        speed = 0;
        setPosition(position.x, position.y);
        if (phase == 1) phase = 0;
    }

    /**
     * Reads the cell's pixel point from Engine.resultTile after pointAt, not from pointAt's return
     * value.
     */
    boolean cellBeyondEdge(int cellX, int cellY, int px, int py, int dir, int t) {
        pointAt(cellX, cellY);
        return Engine.isPointBeyondEdge(Engine.resultTile.x, Engine.resultTile.y, px, py, dir, t);
    }

    /**
     * Reads the collision mask placed around a base pixel point, whose top-left corner sits
     * maskOriginX, maskOriginY up and left of the base. Example: base (100, 50), origin (8, 4) and
     * point (95, 50) read mask cell (3, 4). Points outside the mask give -1.
     */
    int cellAt(int px, int py, int baseX, int baseY) {
        int dx = px - (baseX - Engine.maskOriginX);
        int dy = py - (baseY - Engine.maskOriginY);
        if (dx >= 0 && dy >= 0 && dx < Engine.maskWidth && dy < Engine.maskHeight) {
            return Engine.maskAt(dx, dy);
        }
        return -1;
    }

    /**
     * Mask values 0 to 3 and points outside count as no overlap (-1). Higher values are shifted
     * down by 4, so mask 4 gives 0 and mask 8 gives 4. Kind 5 uses results below 4 as a knockback
     * direction, and several callers test 4 on its own.
     */
    int tryCellOverlay(int px, int py, int baseX, int baseY) {
        int cell = cellAt(px, py, baseX, baseY);
        if (cell > 3) {
            return cell - 4;
        }
        return -1;
    }

    /**
     * Tests the point against the mask at every part of this piece's shape, from the last part to
     * the first. With shapeSize 0 the loop does not run, and the result is false.
     */
    boolean shapeOverlaps(int px, int py, int baseX, int baseY) {
        boolean overlaps = false;
        for (int part = shapeSize - 1; part >= 0; part--) {
            if (tryCellOverlay(px, py, baseX + dxTable[shapeIndex][part], baseY + dyTable[shapeIndex][part]) >= 0) {
                return true;
            }
        }
        return overlaps;
    }

    // Whether the other piece stands in a straight line ahead within the given number of cells.
    boolean isAhead(Piece other, int range) {
        // Uses Engine.resultTile as the moving cursor, so whatever another probe left there is
        // lost. The piece's own cell counts as ahead, and range 0 checks only that cell.
        Engine.resultTile.set(position);
        if (Engine.resultTile.sameAs(other.position)) {
            return true;
        }
        for (int step = 0; step < range; step++) {
            Engine.stepTile(Engine.resultTile, Engine.leftChild(facing), 1);
            if (Engine.resultTile.sameAs(other.position)) {
                return true;
            }
        }
        return false;
    }

    boolean isNear(Piece other, int range) {
        return isNearCell(other.position.x, other.position.y, range);
    }

    // Scans the square of cells around this piece for the given cell.
    boolean isNearCell(int cellX, int cellY, int range) {
        // size is 2 * range + 1, so range 2 checks a 5 by 5 block of 25 cells. The corner is first
        // stepped range times in stepTile direction 0. Each row then advances in direction 3, and
        // each new row starts one step in direction 5 from the previous row's start.
        int size = (range << 1) + 1;
        // A separate Point keeps the start of the row while Engine.resultTile moves along it.
        Point corner = new Point();
        corner.set(position.x, position.y);
        for (int step = 0; step < range; step++) {
            Engine.stepTile(corner, 0, 1);
        }
        Engine.resultTile.set(corner);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (Engine.resultTile.isAt(cellX, cellY)) {
                    return true;
                }
                Engine.stepTile(Engine.resultTile, 3, 1);
            }
            Engine.stepTile(corner, 5, 1);
            Engine.resultTile.set(corner);
        }
        return false;
    }

    /**
     * True when the cell under the probe point ahead of the pixel is the cell one step from
     * (cellX, cellY). The probe coordinates are copied out before stepFrom overwrites
     * Engine.resultTile.
     */
    public boolean canReachPieceAt(int cellX, int cellY, int dir, int t) {
        probeCell(pixel.x, pixel.y, dir, t);
        int probeX = Engine.resultTile.x;
        int probeY = Engine.resultTile.y;
        stepFrom(cellX, cellY, dir);
        int stepX = Engine.resultTile.x;
        int stepY = Engine.resultTile.y;
        if (stepX == probeX && stepY == probeY) {
            return true;
        }
        return false;
    }

    /**
     * Returns the shared Engine.resultTile itself, not a copy, so the next probe or step call
     * changes what the caller holds.
     */
    public Point stepFrom(int cellX, int cellY, int dir) {
        Engine.resultTile.set(cellX, cellY);
        Engine.stepTile(Engine.resultTile, Engine.leftChild(dir), 1);
        return Engine.resultTile;
    }

    /**
     * Converts the pixel probe point into its cell with cellPoint.
     */
    public Point probeCell(int px, int py, int dir, int t) {
        probeMove(px, py, dir, t);
        return cellPoint(Engine.resultTile.x, Engine.resultTile.y);
    }

    /**
     * The player, projectiles and enemies probe with stepX and stepY shifted right by 3. Blocks
     * and kinds 5 and 13 shift by 1. Any other kind leaves Engine.resultTile unchanged and returns
     * whatever it held.
     */
    public Point probeMove(int px, int py, int dir, int t) {
        switch (kind) {
            case 1:
            case 19:
            case 20:
            case 23:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44: {
                probeWithSteps(px, py, dir, t, 3);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 17: {
                probeWithSteps(px, py, dir, t, 1);
                break;
            }
            default: {
                break;
            }
        }
        return Engine.resultTile;
    }

    /**
     * Offsets the point diagonally by the shifted step, then moves it t more units in direction
     * dir.
     */
    void probeWithSteps(int px, int py, int dir, int t, int m) {
        setProbeDirectionMove(px, py, dir, m);
        Engine.moveByAmount(Engine.resultTile, dir, t);
    }

    /**
     * Each direction is a screen diagonal: 0 is right and up, 1 right and down, 2 left and down, 3
     * left and up. m halves the step m times, so if stepX[1] were 32, m 2 would give an x offset
     * of 8. An unknown direction yields (0, 0). For direction 2 the y value starts from this
     * piece's pixel.y rather than from py.
     */
    void setProbeDirectionMove(int px, int py, int dir, int m) {
        int nx = 0, ny = 0;
        switch (dir) {
            case 0: {
                nx = px + (Engine.canvas.stepX[1] >> m);
                ny = py - (Engine.canvas.stepY[1] >> m);
                break;
            }
            case 1: {
                nx = px + (Engine.canvas.stepX[1] >> m);
                ny = py + (Engine.canvas.stepY[1] >> m);
                break;
            }
            case 2: {
                nx = px - (Engine.canvas.stepX[1] >> m);
                ny = pixel.y + (Engine.canvas.stepY[1] >> m);
                break;
            }
            case 3: {
                nx = px - (Engine.canvas.stepX[1] >> m);
                ny = py - (Engine.canvas.stepY[1] >> m);
                break;
            }
            default: {
                break;
            }
        }
        Engine.resultTile.set(nx, ny);
    }

    /**
     * Chooses the cell the probe point counts for by reading the mask around the current cell's
     * pixel point. For directions 1 and 3, mask values 1 and 3 or no mask mean the cell one step
     * ahead, and any other value means the current cell. Directions 0 and 2 do the same with
     * values 0 and 2.
     */
    public int evaluateTile(int px, int py, int angle, int m) {
        pointAt(position.x, position.y);
        // Each Engine call here overwrites Engine.resultTile, so every result is copied into
        // locals before the next call.
        int baseX = Engine.resultTile.x;
        int baseY = Engine.resultTile.y;
        stepFrom(position.x, position.y, angle);
        int endX = Engine.resultTile.x;
        int endY = Engine.resultTile.y;
        probeMove(px, py, angle, m);
        int tileIdx = cellAt(Engine.resultTile.x, Engine.resultTile.y, baseX, baseY);
        if (angle != 2 && angle != 0) {
            if (tileIdx >= 0 && tileIdx != 1 && tileIdx != 3) {
                return Engine.canvas.tileCodeAt(position.x, position.y);
            }
            return Engine.canvas.tileCodeAt(endX, endY);
        }
        if (tileIdx >= 0 && tileIdx != 2 && tileIdx != 0) {
            return Engine.canvas.tileCodeAt(position.x, position.y);
        }
        return Engine.canvas.tileCodeAt(endX, endY);
    }

    /**
     * Makes the same cell choice as evaluateTile but returns the occupant id in layer which.
     */
    public int evaluateMove(int px, int py, int angle, int m, int which) {
        pointAt(position.x, position.y);
        int baseX = Engine.resultTile.x;
        int baseY = Engine.resultTile.y;
        stepFrom(position.x, position.y, angle);
        int endX = Engine.resultTile.x;
        int endY = Engine.resultTile.y;
        probeMove(px, py, angle, m);
        int tileIdx = cellAt(Engine.resultTile.x, Engine.resultTile.y, baseX, baseY);
        // For the player, any probe point that isCellClear rejects is reported as 99 instead of an
        // occupant id.
        if (kind == 1 && !Engine.canvas.isCellClear(Engine.resultTile.x, Engine.resultTile.y)) {
            return 99;
        }
        if (angle != 2 && angle != 0) {
            if (tileIdx >= 0 && tileIdx != 1 && tileIdx != 3) {
                return occupantIdAt(position.x, position.y, which);
            }
            return occupantIdAt(endX, endY, which);
        }
        if (tileIdx >= 0 && tileIdx != 2 && tileIdx != 0) {
            return occupantIdAt(position.x, position.y, which);
        }
        return occupantIdAt(endX, endY, which);
    }

    /**
     * Returns the slot of the piece on that cell and layer, or 0 when there is none.
     */
    public int occupantIdAt(int px, int py, int which) {
        Piece lg = Engine.canvas.pieceAt(px, py, which);
        if (lg != null) {
            return lg.slot;
        }
        return 0;
    }

    /**
     * Acts on the cell under the probe point ahead, chosen by cell type. Type 1 may call placeTile
     * or show a message, type 8 advances a staged sequence, and type 10 calls setCell on the
     * cell's coordinates.
     */
    void attackCell(int px, int py, int angle, int t) {
        probeCell(px, py, angle, t);
        cellIndex = Engine.canvas.cellIndexAt(Engine.resultTile.x, Engine.resultTile.y);
        switch (Engine.canvas.cellType(cellIndex)) {
            case 1: {
                int targetId = occupantIdAt(Engine.resultTile.x, Engine.resultTile.y, 1);
                Piece lg = Engine.canvas.pieceById(targetId);
                int cellCol = Engine.canvas.cellCol(cellIndex);
                int cellRow = Engine.canvas.cellRow(cellIndex);
                int cellH = Engine.canvas.cellHeight(cellIndex);
                int cellState = Engine.canvas.cellExtra(cellIndex);
                int cellKind = Engine.canvas.cellMask(cellIndex);
                int cellLevel = Engine.canvas.cellLevel(cellIndex);
                // With nothing in layer 1, some stage and cell pairs need a condition first. Stage
                // 5 row 1 needs unlocked[4], stage 49 row 3 column 6 needs hasItem[9], and stage 3
                // row 2 column 5 needs hasItem[3]. Every other cell calls placeTile directly.
                if (lg == null) {
                    if ((GameCanvas.stageId == 5) && (cellRow == 1)) {
                        if (Engine.canvas.unlocked[4]) {
                            Engine.canvas.placeTile(cellH, cellRow, cellCol, cellState, cellKind, cellLevel, 0);
                        }
                    } else if ((GameCanvas.stageId == 49) && (cellRow == 3) && (cellCol == 6)) {
                        if (Engine.canvas.hasItem[9]) {
                            // The item flag is set before the tile is placed. Without the item, a
                            // message is shown instead, built from text pieces 0, 2 and 3 with the
                            // item number.
                            Engine.canvas.setItemFlag(9, true);
                            Engine.canvas.placeTile(cellH, cellRow, cellCol, cellState, cellKind, cellLevel, 0);
                        } else {
                            Engine.canvas.showMessage(-1, new StringBuffer().append(Engine.getCharsAt(0)).append(9).append(Engine.getCharsAt(2)).append(Engine.getCharsAt(3)).toString(), true, true);
                        }
                    } else if ((GameCanvas.stageId == 3) && (cellRow == 2) && (cellCol == 5)) {
                        if (Engine.canvas.hasItem[3]) {
                            Engine.canvas.setItemFlag(3, true);
                            Engine.canvas.placeTile(cellH, cellRow, cellCol, cellState, cellKind, cellLevel, 0);
                        } else {
                            Engine.canvas.showMessage(-1, new StringBuffer().append(Engine.getCharsAt(0)).append(3).append(Engine.getCharsAt(2)).append(Engine.getCharsAt(3)).toString(), true, true);
                        }
                    } else {
                        Engine.canvas.placeTile(cellH, cellRow, cellCol, cellState, cellKind, cellLevel, 0);
                    }
                } else {
                    // Only a kind 16 piece in layer 1 reacts. In phase 0, item numbers below 11
                    // are checked against hasItem, and numbers 11 and up show text piece 4. In
                    // phase 3 the tile is placed.
                    if ((lg.kind == 16)) {
                        if ((lg.phase == 0)) {
                            if (lg.typeIndex < 11) {
                                if (Engine.canvas.hasItem[lg.typeIndex]) {
                                    Engine.canvas.absorbPiece(lg);
                                    Engine.canvas.showMessage(-1, new StringBuffer().append(Engine.getCharsAt(18)).append(lg.typeIndex).append(Engine.getCharsAt(2)).append(Engine.getCharsAt(3)).toString(), true, true);
                                } else {
                                    // On stage 12 a missing item shows no message.
                                    if (!(GameCanvas.stageId == 12)) {
                                        Engine.canvas.showMessage(-1, new StringBuffer().append(Engine.getCharsAt(0))
                                                .append(lg.typeIndex).append(Engine.getCharsAt(2))
                                                .append(Engine.getCharsAt(3)).toString(), true, true);
                                    }
                                }
                            } else {
                                Engine.canvas.showMessage(-1, Engine.getCharsAt(4), true, true);
                            }
                        } else {
                            if ((lg.phase == 3)) {
                                Engine.canvas.placeTile(cellH, cellRow, cellCol, cellState, cellKind, cellLevel, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 8: {
                // For directions 1 and 2 the piece is looked up on the piece's own cell; for the
                // others, on the probed cell.
                int attackerId = 0;
                switch (angle) {
                    case 2:
                    case 1: {
                        attackerId = occupantIdAt(position.x, position.y, 1);
                        break;
                    }
                    default: {
                        attackerId = occupantIdAt(Engine.resultTile.x, Engine.resultTile.y, 1);
                        break;
                    }
                }
                Actor actor = Engine.canvas.pieceById(attackerId);
                if (actor == null) return;
                if ((actor.kind != 16)) return;
                if ((actor.phase != 3)) return;
                // attackStep counts progress. Steps 1 to 4 each advance it and call placeTile with
                // the GameCanvas spawn values, with step 4 first setting roomIndex to 2. Step 5
                // unpauses the canvas, and other values do nothing.
                switch (Engine.canvas.attackStep) {
                    case 1:
                    case 2:
                    case 3: {
                        Engine.canvas.attackStep++;
                        Engine.canvas.placeTile(GameCanvas.difficulty, GameCanvas.areaIndex, GameCanvas.roomIndex,
                                GameCanvas.spawnX, GameCanvas.spawnY, GameCanvas.spawnFacing, GameCanvas.spawnMode);
                        break;
                    }
                    case 4: {
                        Engine.canvas.attackStep++;
                        GameCanvas.roomIndex = 2;
                        Engine.canvas.placeTile(GameCanvas.difficulty, GameCanvas.areaIndex, GameCanvas.roomIndex,
                                GameCanvas.spawnX, GameCanvas.spawnY, GameCanvas.spawnFacing, GameCanvas.spawnMode);
                        break;
                    }
                    case 5: {
                        Engine.canvas.setPaused(false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 10: {
                Engine.canvas.setCell(Engine.canvas.cellX(cellIndex), Engine.canvas.cellY(cellIndex));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Screen position is the pixel minus the camera. Nothing is drawn while visible is false.
     */
    public void paint() throws Exception {
        int screenX = pixel.x - GameCanvas.camera.x;
        int screenY = pixel.y - GameCanvas.camera.y;
        int z = pixel.z;
        if (visible) {
            switch (kind) {
                case 1: {
                    if (waiting) {
                        // Drawing only on even moveTimer values makes the player flicker every
                        // other tick while waiting.
                        if ((moveTimer & 1) == 0) {
                            drawAt(screenX, screenY, z);
                        }
                    } else {
                        drawAt(screenX, screenY, z);
                    }
                    break;
                }
                case 13: {
                    // Draws the parts from the last to the first, so part 0 is drawn last.
                    int pass = shapeSize - 1;
                    while (pass >= 0) {
                        int offsetX = screenX + dxTable[shapeIndex][pass];
                        int offsetY = screenY + dyTable[shapeIndex][pass];
                        drawAt(offsetX, offsetY, z);
                        pass--;
                    }
                    break;
                }
                case 21: {
                    drawAt(screenX, screenY, z);
                    break;
                }
                case 22: {
                    // Blinks during the last 12 ticks of the life set in applyKindStats.
                    if ((moveTimer < 12)) {
                        if ((moveTimer & 1) == 0) {
                            drawAt(screenX, screenY, z);
                        }
                    } else {
                        drawAt(screenX, screenY, z);
                    }
                    break;
                }
                default: {
                    // The marker is drawn first, so the sprite covers it.
                    drawFacingMarker(screenX, screenY, z);
                    drawAt(screenX, screenY, z);
                    break;
                }
            }
        }
    }

    /**
     * Draws only for pieces above the ground (z above 0). Kind 19 in phase 0 or 1 gets a 12-pixel
     * slanted line whose slant depends on the facing pair. Every other kind gets an ellipse that
     * shrinks with height: z 4 gives 12 by 8, z 8 gives 6 by 4, and z 12 gives 4 by 2.
     */
    public void drawFacingMarker(int x, int y, int z) {
        if ((z <= 0)) return;
        GameCanvas.screenGraphics.setColor(4210752);
        if ((kind == 19)) {
            if (((phase == 1)) || ((phase == 0))) {
                switch (facing) {
                    case 0:
                    case 2: {
                        GameCanvas.screenGraphics.drawLine(x + 6, y - 3, x - 6, y + 3);
                        break;
                    }
                    case 1:
                    case 3: {
                        GameCanvas.screenGraphics.drawLine(x + 6, y + 3, x - 6, y - 3);
                        break;
                    }
                }
            }
        } else {
            int w = Math.max(1, z >> 2);
            int dw = Math.max(4, 12 / w);
            int dh = Math.max(2, 8 / w);
            // Centres the ellipse on (x, y) by shifting its box half its size up and to the left.
            GameCanvas.screenGraphics.fillArc(x - (dw >> 1), y - (dh >> 1), dw, dh, 0, 360);
        }
    }

    /**
     * One game tick: moveTimer and spawnTimer count down without going below 0, then the kind's
     * state machine runs by phase. Many cases wait for tickReady before switching to the next
     * event.
     */
    void updateTick() {
        if ((moveTimer > 0)) {
            moveTimer = Math.max(0, moveTimer - 1);
        }
        if ((spawnTimer > 0)) {
            spawnTimer = Math.max(0, spawnTimer - 1);
        }
        switch (kind) {
            case 1: {
                // The player's flicker ends when the timer set by takeHit or by phase 2 runs out.
                if (moveTimer == 0) {
                    waiting = false;
                }
                // The cell under the player is checked every tick before any input is read.
                interaction();
                // In phase 7, pending is reset and effect 3 plays, and no input is taken.
                if (phase == 7) {
                    pending = 0;
                    Engine.playEffect(3, false, 2, 0);
                    break;
                }
                // In phase 3 input is ignored. Effect 2 plays once the 12-tick timer set on
                // reaching 0 health runs out.
                if (phase == 3) {
                    if (moveTimer == 0) {
                        Engine.playEffect(2, false, 2, 0);
                    }
                    break;
                }
                // The toggle only alternates while hasItem[11] is set; otherwise it forces
                // blinkPhase back to 0. The indicator shows frame 16 or 17.
                if (GameCanvas.isKeyPressed(2048)) {
                    blinkPhase = Engine.canvas.hasItem[11] ? blinkPhase + 1 & 1 : 0;
                    GameCanvas.indicator.setFrame(16 + blinkPhase);
                }
                switch (phase) {
                    case 0:
                    case 1: {
                        // When inputState[0] is 0, no keys are read and the player idles.
                        if (Engine.inputState[0] != 0) {
                            // The action key starts event 10, or with blinkPhase 1 and spawnTimer
                            // at 0, a summon through event 11. While the summon is still cooling
                            // down, the key does nothing.
                            if (GameCanvas.isKeyPressed(262656)) {
                                if (blinkPhase == 0) {
                                    applyAction(10);
                                } else if (spawnTimer == 0) {
                                    summonPending = true;
                                    applyAction(11);
                                }
                            } else if (Engine.canvas.isKeyDown(4100)) {
                                // A new direction only turns the player, passing the current phase
                                // as the event. Movement starts on a later tick if the key is
                                // still held and facing already matches.
                                if (facing != 0) {
                                    applyActionFacing(0, phase);
                                } else {
                                    updateBehavior();
                                }
                            } else if (Engine.canvas.isKeyDown(8224)) {
                                if (facing != 1) {
                                    applyActionFacing(1, phase);
                                } else {
                                    updateBehavior();
                                }
                            } else if (Engine.canvas.isKeyDown(16400)) {
                                if (facing != 2) {
                                    applyActionFacing(2, phase);
                                } else {
                                    updateBehavior();
                                }
                            } else if (Engine.canvas.isKeyDown(32770)) {
                                if (facing != 3) {
                                    applyActionFacing(3, phase);
                                } else {
                                    updateBehavior();
                                }
                            } else {
                                applyAction(0);
                            }
                        } else {
                            applyAction(0);
                        }
                        if (tickReady) {
                            onTick();
                        }
                        // Health at 0 in the normal phases starts event 3 with a 12-tick timer.
                        if (health == 0) {
                            moveTimer = 12;
                            applyAction(3);
                        }
                        break;
                    }
                    case 2: {
                        // Phase 2 is the knockback: the piece slides back through tickCooldown
                        // until cooldown reaches 0.
                        tickCooldown();
                        if (cooldown == 0 && tickReady) {
                            if (health > 0) {
                                applyAction(0);
                                // A surviving player gets 12 ticks in which takeHit ignores
                                // further hits.
                                waiting = true;
                                moveTimer = 12;
                                break;
                            }
                            moveTimer = 12;
                            applyAction(3);
                        }
                        break;
                    }
                    case 10: {
                        if (tickReady) {
                            // When the action ends, a kind 11 piece in layer 1 of the probed cell
                            // ahead is removed.
                            setProbeDirection(pixel.x, pixel.y, facing, speed);
                            Piece lg = Engine.canvas.pieceById(occupantId1);
                            if (lg != null && lg.kind == 11) {
                                Engine.canvas.removeObject(lg);
                            }
                            applyAction(0);
                        }
                        break;
                    }
                    case 11: {
                        // summonPending makes sure event 11 spawns one summon however many ticks
                        // the phase lasts. The 24-tick spawnTimer then blocks the next one.
                        if (summonPending) {
                            spawnSummon(19, facing);
                            spawnTimer = spawnDelay;
                            summonPending = false;
                        }
                        if (tickReady) {
                            applyAction(0);
                        }
                        break;
                    }
                    case 12: {
                        // While the direction is held, idleTicks counts 1 to 5 and pushLinked runs
                        // on the sixth held tick, after which the count restarts. Releasing the
                        // key lets go of the block.
                        if (Engine.isDirectionHeld(facing)) {
                            if (idleTicks > 4) {
                                pushLinked(facing);
                                idleTicks = 0;
                                break;
                            }
                            idleTicks++;
                            break;
                        }
                        if (leader != null) {
                            leader.resetToIdle();
                            unlinkLeader();
                        }
                        idleTicks = 0;
                        applyAction(0);
                        break;
                    }
                    case 13: {
                        // While the block slides (its phase 1) nothing changes. Once it is idle
                        // again, a held direction pushes every third tick, since idleTicks must
                        // first pass 1. Any other block phase, or no block at all, ends the push.
                        if (leader != null) {
                            if (leader.phase == 0) {
                                if (Engine.isDirectionHeld(facing)) {
                                    if (idleTicks > 1) {
                                        pushLinked(facing);
                                        idleTicks = 0;
                                    } else {
                                        idleTicks++;
                                    }
                                } else {
                                    leader.resetToIdle();
                                    unlinkLeader();
                                    idleTicks = 0;
                                    applyAction(0);
                                }
                            } else if (leader.phase != 1) {
                                leader.resetToIdle();
                                unlinkLeader();
                                idleTicks = 0;
                                applyAction(0);
                            }
                        } else {
                            idleTicks = 0;
                            applyAction(0);
                        }
                        if (tickReady) {
                            onTick();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Only kind 1 has hasMarker set, so only the player reports its position here.
                if (hasMarker) {
                    Engine.canvas.updateMarker(pixel.x, pixel.y);
                }
                break;
            }
            case 2:
            case 4: {
                switch (phase) {
                    case 1: {
                        // Phase 1 is the slide started by pushLinked or by a projectile.
                        updateBehavior();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3:
            case 17: {
                switch (phase) {
                    case 1: {
                        updateBehavior();
                        break;
                    }
                    case 2: {
                        if (tickReady) {
                            // Kind 3 also drops to redraw priority 0 when it reaches event 3.
                            applyAction(3);
                            if (kind == 3) {
                                setRedrawPriority(0);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (phase) {
                    case 0: {
                        // Kind 5 leaves phase 0 at once and starts moving.
                        applyAction(1);
                        break;
                    }
                    case 1: {
                        updateBehavior();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (phase) {
                    case 0: {
                        // Kind 7 triggers when the player or any layer-1 piece stands on its cell;
                        // phase 3 waits for the cell to empty and resets it.
                        occupantId1 = occupantIdAt(position.x, position.y, 1);
                        if (!position.sameAs(GameCanvas.player.position) && occupantId1 == 0) {
                            break;
                        }
                        applyAction(2);
                        break;
                    }
                    case 2: {
                        if (tickReady) {
                            applyAction(3);
                            Engine.canvas.showItem(typeIndex, 1);
                        }
                        break;
                    }
                    case 3: {
                        occupantId1 = occupantIdAt(position.x, position.y, 1);
                        if (!position.sameAs(GameCanvas.player.position) && occupantId1 == 0) {
                            applyAction(0);
                            Engine.canvas.showItem(typeIndex, 0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 8:
            case 9:
            case 10: {
                switch (phase) {
                    case 0: {
                        // Only the first tick on a new cell counts, checked against the last cell
                        // stored on the canvas. moveCount mod 3 must equal kind minus 8, so kinds
                        // 8, 9 and 10 expect counts 0, 1 and 2. From count 0, stepping on kind 9
                        // clears moved.
                        if (position.sameAs(GameCanvas.player.position)
                                && !position.isAt(Engine.canvas.lastCellX, Engine.canvas.lastCellY)) {
                            applyAction(2);
                            if (Engine.canvas.moveCount % 3 != kind - 8) {
                                Engine.canvas.moved = false;
                            }
                            Engine.canvas.moveCount++;
                            Engine.canvas.lastCellX = position.x;
                            Engine.canvas.lastCellY = position.y;
                            Engine.canvas.finishMove();
                        }
                        break;
                    }
                    case 2: {
                        if (tickReady) {
                            applyAction(3);
                        }
                        break;
                    }
                    case 3: {
                        if (position.sameAs(GameCanvas.player.position)
                                && !position.isAt(Engine.canvas.lastCellX, Engine.canvas.lastCellY)) {
                            // Stepping on a trigger that is already pressed also clears moved.
                            Engine.canvas.moved = false;
                            Engine.canvas.lastCellX = position.x;
                            Engine.canvas.lastCellY = position.y;
                        }
                        break;
                    }
                    case 4: {
                        if (tickReady) {
                            applyAction(0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 11: {
                switch (phase) {
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (phase) {
                    default: {
                        break;
                    }
                }
                break;
            }
            case 13: {
                // The player rides kind 13 while any part of the shape covers the player's pixel.
                // Otherwise only this side's follower link is dropped.
                if (shapeOverlaps(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, pixel.x, pixel.y)) {
                    GameCanvas.player.attach(this);
                } else {
                    follower = null;
                }
                switch (phase) {
                    case 0: {
                        if (moveTimer == 0) {
                            applyAction(1);
                        }
                        break;
                    }
                    case 1: {
                        updateBehavior();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 14: {
                break;
            }
            case 16: {
                switch (phase) {
                    case 2: {
                        if (tickReady) {
                            applyAction(3);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 18: {
                switch (phase) {
                    case 2: {
                        if (tickReady) {
                            applyAction(3);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 19:
            case 20:
            case 23: {
                // A projectile outside the view area (margin 5) goes straight to phase 19 without
                // an event, and kind 19's hit loop skips pieces in that phase.
                if (!Engine.canvas.isInView(pixel.x, pixel.y, 5)) {
                    phase = 19;
                    break;
                }
                switch (phase) {
                    case 0:
                    case 1: {
                        updateBehavior();
                        break;
                    }
                    case 5: {
                        if (tickReady) {
                            phase = 19;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 21: {
                if (tickReady) {
                    onTick();
                }
                break;
            }
            case 22: {
                // Only overlap result 4 (mask value 8) counts as touching. Health is capped at
                // 200, so with health 190 and damage 20 the player ends at 200.
                if (tryCellOverlay(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, pixel.x, pixel.y) == 4) {
                    GameCanvas.player.health = Math.min(200, GameCanvas.player.health + damage);
                    applyAction(19);
                } else if (moveTimer == 0) {
                    applyAction(19);
                }
                if (tickReady) {
                    onTick();
                }
                break;
            }
            case 24: {
                switch (phase) {
                    case 0: {
                        // While the player stands on it, only a new cell with armed set triggers
                        // it. Once the player is off it, the player's cell is scanned, and an
                        // empty layer 0 there re-arms the trigger and records that cell as the
                        // last one.
                        if (position.sameAs(GameCanvas.player.position)) {
                            if (!position.isAt(Engine.canvas.lastCellX, Engine.canvas.lastCellY) && Engine.canvas.armed) {
                                applyAction(2);
                                Engine.canvas.lastCellX = position.x;
                                Engine.canvas.lastCellY = position.y;
                            }
                            break;
                        }
                        // scanPosition overwrites the player's own tileCode and occupant ids.
                        GameCanvas.player.scanPosition();
                        if (GameCanvas.player.occupantId0 == 0) {
                            Engine.canvas.lastCellX = GameCanvas.player.position.x;
                            Engine.canvas.lastCellY = GameCanvas.player.position.y;
                            Engine.canvas.armed = true;
                        }
                        break;
                    }
                    case 2: {
                        if (tickReady) {
                            applyAction(3);
                            Engine.canvas.finishMove();
                        }
                        break;
                    }
                    case 3: {
                        if (position.sameAs(GameCanvas.player.position)
                                && !position.isAt(Engine.canvas.lastCellX, Engine.canvas.lastCellY)) {
                            // Stepping again on a used trigger resets the puzzle.
                            Engine.canvas.resetPuzzle();
                            Engine.canvas.lastCellX = position.x;
                            Engine.canvas.lastCellY = position.y;
                        }
                        break;
                    }
                    case 4: {
                        if (tickReady) {
                            applyAction(0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 40: {
                updateEnemy();
                // z grows by pending, and pending drops by one each airborne tick. Starting a leap
                // with pending 4, z runs 4, 7, 9, 10, 10, 9, 7, 4 and lands on the ninth tick.
                pixel.z = Math.max(0, pixel.z + pending);
                if ((pixel.z > 0)) {
                    if ((moveMode == 6)) setMoveMode(1);
                    pending += turnDelta;
                    break;
                }
                // Landing in moveMode 5 starts a new leap with speed 1 and upward speed 4.
                boolean leap = moveMode == 5;
                setMoveMode(0);
                if (leap) {
                    speed = 1;
                    pending = 4;
                    break;
                }
                if (tickReady) {
                    pending = 0;
                }
                break;
            }
            case 41:
            case 42:
            case 43:
            case 44: {
                updateEnemy();
                break;
            }
            default: {
                if (tickReady) {
                    onTick();
                }
                break;
            }
        }
    }

    /**
     * x0, y0 is a short probe with the step shifted by 2. setProbeDirection then fills tileCode
     * and the occupant ids and leaves the full probe point x1, y1 in Engine.resultTile. Codes
     * other than 0, 98 and 99 block every kind.
     */
    boolean canMove(int dir, int distance) {
        setProbeDirectionMove(pixel.x, pixel.y, dir, 2);
        int x0 = Engine.resultTile.x;
        int y0 = Engine.resultTile.y;
        setProbeDirection(pixel.x, pixel.y, dir, distance);
        int x1 = Engine.resultTile.x;
        int y1 = Engine.resultTile.y;
        switch (kind) {
            case 1: {
                switch (tileCode) {
                    case 0:
                    case 98: {
                        // The player passes layer-1 pieces that are missing or invisible, kind 5,
                        // and kind 16 in phase 3. An enemy can be passed only while the full probe
                        // meets no mask value of 8 or more and the short probe meets no mask value
                        // above 3. Any other kind blocks.
                        if ((occupantId1 != 0)) {
                            Actor actor = Engine.canvas.pieceById(occupantId1);
                            if (actor != null && actor.visible) {
                                switch (actor.kind) {
                                    case 5: {
                                        return true;
                                    }
                                    case 16: {
                                        return actor.phase == 3;
                                    }
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                    case 44: {
                                        return tryCellOverlay(x1, y1, actor.pixel.x, actor.pixel.y) < 4
                                                && tryCellOverlay(x0, y0, actor.pixel.x, actor.pixel.y) < 0;
                                    }
                                    default: {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                        return true;
                    }
                    case 99: {
                        // Code 99 blocks the player unless layer 0 holds a kind 6 piece in phase
                        // 0.
                        if ((occupantId0 != 0)) {
                            Actor actor = Engine.canvas.pieceById(occupantId0);
                            if ((actor == null)) {
                                return false;
                            }
                            switch (actor.kind) {
                                case 6: {
                                    return actor.phase == 0;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
            default: {
                switch (tileCode) {
                    case 0:
                    case 98: {
                        // Other kinds cannot enter a code-98 cell that has no layer-0 piece.
                        if ((occupantId0 == 0) && (tileCode == 98)) {
                            return false;
                        }
                        // Enemies (kind 40 and up) are blocked by the player's mask, and
                        // threatened records this so the attack code can land a hit.
                        if ((kind >= 40)) {
                            if ((tryCellOverlay(x1, y1, GameCanvas.player.pixel.x, GameCanvas.player.pixel.y) >= 4)) {
                                threatened = true;
                                return false;
                            }
                            if ((tryCellOverlay(x0, y0, GameCanvas.player.pixel.x, GameCanvas.player.pixel.y) >= 0)) {
                                threatened = true;
                                return false;
                            }
                        }
                        // Another live piece in layer 1 blocks the move; an id with no piece
                        // behind it does not.
                        if ((occupantId1 != slot) && (occupantId1 != 0)) {
                            return Engine.canvas.pieceById(occupantId1) == null;
                        }
                        return true;
                    }
                    case 99: {
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cell the piece stands on, using a scan of that cell.
     */
    void interaction() {
        scanPosition();
        switch (kind) {
            case 1: {
                // When no layer-0 piece is present, the selection and tiles are reset, armed is
                // set, and the player's cell becomes the last cell.
                if ((occupantId0 == 0)) {
                    Engine.canvas.clearSelection();
                    Engine.canvas.resetTiles();
                    Engine.canvas.armed = true;
                    Engine.canvas.lastCellX = GameCanvas.player.position.x;
                    Engine.canvas.lastCellY = GameCanvas.player.position.y;
                }
                // On a code-0 cell, the player's cell and facing are saved in the GameCanvas
                // cursor fields.
                if ((tileCode == 0)) {
                    GameCanvas.cursorX = position.x;
                    GameCanvas.cursorY = position.y;
                    GameCanvas.cursorFacing = facing;
                    break;
                }
                if ((tileCode == 98)) {
                    // On code 98 the player enters event 7 when there is no layer-0 piece and no
                    // follower link, or when the layer-0 piece is kind 6 in phase 3.
                    if ((occupantId0 == 0) && !linked) {
                        applyAction(7);
                        break;
                    }
                    if ((occupantId0 != 0)
                            && Engine.canvas.objects[occupantId0 - 1] != null
                            && Engine.canvas.objects[occupantId0 - 1].kind == 6
                            && Engine.canvas.objects[occupantId0 - 1].phase == 3) {
                        applyAction(7);
                    }
                }
                break;
            }
            case 3:
            case 17: {
                // A kind 3 or 17 piece that comes to rest on a code-98 cell with no layer-0 piece
                // starts event 2.
                if (((tileCode == 98)) && ((occupantId0 == 0))) {
                    applyAction(2);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Per-tick movement for kinds in phase 1 and for the enemies. Every path that does not return
     * calls onTick at the end when tickReady is set.
     */
    void updateBehavior() {
        switch (kind) {
            case 1: {
                if (phase != 1) {
                    applyAction(1);
                }
                // attackCell runs before the move check, so the cell ahead is acted on even when
                // the way is blocked.
                attackCell(pixel.x, pixel.y, facing, speed);
                if (canMove(facing, speed)) {
                    moveWithRedraw(facing, speed);
                    break;
                }
                // When the player is blocked, the layer-1 piece ahead decides what happens.
                if (occupantId1 != 0) {
                    Piece lg = Engine.canvas.pieceById(occupantId1);
                    if ((lg != null)) {
                        switch (lg.kind) {
                            case 2:
                            case 4: {
                                // A block is grabbed only when the probe cell ahead is exactly the
                                // cell one step from the player.
                                if (canReachPieceAt(position.x, position.y, facing, speed)) {
                                    engage(lg);
                                    break;
                                }
                                applyAction(0);
                                break;
                            }
                            case 3:
                            case 17: {
                                switch (lg.phase) {
                                    case 0: {
                                        if (canReachPieceAt(position.x, position.y, facing, speed)) {
                                            engage(lg);
                                            break;
                                        }
                                        applyAction(0);
                                        break;
                                    }
                                    case 3: {
                                        // In phase 3, item typeIndex is handed over once: hasItem
                                        // prevents a second pickup, and the piece plays event 9.
                                        if (!Engine.canvas.hasItem[lg.typeIndex]) {
                                            Engine.canvas.hasItem[lg.typeIndex] = true;
                                            lg.applyAction(9);
                                            Engine.canvas.showMessage(-1, new StringBuffer()
                                                    .append(Engine.getCharsAt(1)).append(lg.typeIndex).append(Engine.getCharsAt(2))
                                                    .append(Engine.getCharsAt(3)).toString(), true, true);
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 12: {
                                // Kind 12 hands over its item only from phase 0, and only once.
                                if (!Engine.canvas.hasItem[lg.typeIndex] && (lg.phase == 0)) {
                                    Engine.canvas.hasItem[lg.typeIndex] = true;
                                    lg.applyAction(3);
                                    // Item 11 shows text piece 5 and skips what follows. Items 9,
                                    // 3 and 4 call startSequence or setCell after the message.
                                    if ((lg.typeIndex == 11)) {
                                        Engine.canvas.showMessage(-1, Engine.getCharsAt(5), true, false);
                                        break;
                                    }
                                    Engine.canvas.showMessage(-1, new StringBuffer()
                                            .append(Engine.getCharsAt(1)).append(lg.typeIndex).append(Engine.getCharsAt(2))
                                            .append(Engine.getCharsAt(3)).toString(), true, true);
                                    if ((lg.typeIndex == 9)) {
                                        Engine.canvas.startSequence(3, 17);
                                        break;
                                    }
                                    if ((lg.typeIndex == 3)) {
                                        Engine.canvas.setCell(10, 0);
                                        break;
                                    }
                                    if ((lg.typeIndex == 4)) {
                                        Engine.canvas.setCell(12, 0);
                                    }
                                }
                                break;
                            }
                            case 18: {
                                // Kind 18 knocks the player back opposite to the facing with
                                // cooldown 3, dealing baseDelay (10) damage before stage 53 and
                                // none from stage 53 on.
                                if (GameCanvas.stageId < 53) {
                                    takeHit(reverse(facing), 3, baseDelay);
                                    break;
                                }
                                takeHit(reverse(facing), 3, 0);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // A sliding block drags its leader at the block's speed, and the player is let go
                // once the block's speed passes the leader's. speed then rises by 1 up to 4, so
                // after resetToIdle the block moves 0, 1, 2, 3, 4, 4 pixels on successive ticks.
                if (canMove(facing, speed)) {
                    if (leader != null) {
                        leader.moveWithRedraw(facing, speed);
                        if (speed > leader.speed) {
                            GameCanvas.player.unlinkLeader();
                            GameCanvas.player.applyAction(0);
                        }
                        moveWithRedraw(facing, speed);
                    } else {
                        moveWithRedraw(facing, speed);
                    }
                    speed = Math.min(4, speed + 1);
                    break;
                }
                // When blocked, the block snaps to its cell's point, stops, releases the player,
                // and checks the cell it rests on.
                pixel.set(pointAt(position.x, position.y));
                resetToIdle();
                GameCanvas.player.unlinkLeader();
                GameCanvas.player.applyAction(0);
                applyAction(0);
                interaction();
                break;
            }
            case 3:
            case 4:
            case 17: {
                Piece lg = leader;
                if ((lg != null)) {
                    // These pieces speed up by 1 per tick until they match the leader's speed.
                    // When the next step would pass anchor, both pieces move only the remaining
                    // vertical distance to anchor instead of speed.
                    speed = Math.min(lg.speed, speed + 1);
                    if ((Engine.isPointBeyondEdge(anchor.x, anchor.y, pixel.x, pixel.y, facing, speed))) {
                        int distance = Math.abs(anchor.y - pixel.y);
                        lg.moveWithRedraw(facing, distance);
                        moveWithRedraw(facing, distance);
                        if ((kind != 3) && (kind != 17)) {
                            // On arrival, kind 4 plays event 7, while kinds 3 and 17 go idle and
                            // check their cell.
                            if ((kind == 4)) {
                                applyAction(7);
                            }
                            break;
                        }
                        applyAction(0);
                        interaction();
                        break;
                    }
                    lg.moveWithRedraw(facing, speed);
                    moveWithRedraw(facing, speed);
                    break;
                }
                // Without a leader, the arrival handling runs at once.
                if ((kind != 3) && (kind != 17)) {
                    if ((kind == 4)) {
                        applyAction(7);
                    }
                    break;
                }
                applyAction(0);
                interaction();
                break;
            }
            case 5: {
                int i = -1;
                moveWithRedraw(facing, speed);
                // Touching the player: an overlap result of 4 knocks the player away from their
                // own facing, and any other non-negative result is used directly as the knockback
                // direction.
                int overlap = tryCellOverlay(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, pixel.x, pixel.y);
                if ((overlap == 4)) {
                    int hitDir = reverse(GameCanvas.player.facing);
                    GameCanvas.player.takeHit(hitDir, 4, damage);
                } else if ((overlap >= 0)) {
                    GameCanvas.player.takeHit(overlap, 4, damage);
                }
                // At each target point, a type 7 cell snaps the piece onto it and gives it the
                // cell's facing. The target then moves one cell on in the current facing.
                if ((Engine.isPointBeyondEdge(anchor.x, anchor.y, pixel.x, pixel.y, facing, speed))) {
                    int goal = Engine.canvas.cellIndexAt(position.x, position.y);
                    if ((Engine.canvas.cellType(goal) == 7)) {
                        syncPosition(anchor.x, anchor.y);
                        facing = Engine.canvas.cellFacing(goal);
                    }
                    advanceTarget(facing);
                }
                break;
            }
            case 13: {
                moveWithRedraw(facing, speed);
                // The follower is carried the same distance when it can move, using pushMove
                // rather than moveWithRedraw.
                if (follower != null && follower.canMove(facing, speed)) {
                    follower.pushMove(facing, speed);
                }
                if ((Engine.isPointBeyondEdge(anchor.x, anchor.y, pixel.x, pixel.y, facing, speed))) {
                    int goal = Engine.canvas.cellIndexAt(position.x, position.y);
                    // A type 6 cell stops the piece for 12 ticks with event 0. updateTick's phase
                    // 0 restarts it when moveTimer runs out.
                    if ((Engine.canvas.cellType(goal) == 6)) {
                        syncPosition(anchor.x, anchor.y);
                        facing = Engine.canvas.cellFacing(goal);
                        moveTimer = 12;
                        applyAction(0);
                    }
                    advanceTarget(facing);
                }
                break;
            }
            case 19: {
                // Moves in 2-pixel substeps, so speed 4 gives two. After each substep every object
                // in objectOrder not in phase 19 is tested, and the first overlap takes the hit
                // and ends the projectile. return also skips the closing onTick call.
                for (int i = 2; i <= speed; i += 2) {
                    moveWithRedraw(facing, 2);
                    for (int j = 0; (j < Engine.canvas.objectCount); j++) {
                        Piece lg = Engine.canvas.objects[Engine.canvas.objectOrder[j] - 1];
                        if (lg.phase != 19 && tryCellOverlay(pixel.x, pixel.y, lg.pixel.x, lg.pixel.y) >= 0) {
                            lg.takeHit(facing, 4, damage);
                            applyAction(5);
                            return;
                        }
                    }
                    scanPosition();
                    Piece lg = Engine.canvas.pieceById(occupantId1);
                    if ((lg != null)) {
                        // Then the cell under the projectile is checked. Kind 2 is set sliding in
                        // this facing, kinds 3, 4, 5 and 17 in phase 0 or 1 stop it, kind 11 is
                        // removed, and a code-99 cell with no layer-1 piece stops it.
                        switch (lg.kind) {
                            case 2: {
                                lg.facing = facing;
                                lg.phase = 1;
                                applyAction(5);
                                return;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 17: {
                                if ((lg.phase != 0) && (lg.phase != 1)) {
                                    break;
                                }
                                applyAction(5);
                                return;
                            }
                            case 11: {
                                Engine.canvas.removeObject(lg);
                                applyAction(5);
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                    } else if ((tileCode == 99)) {
                        applyAction(5);
                        return;
                    }
                }
                break;
            }
            case 23:
            case 20: {
                // Uses the same substeps as kind 19 but tests only the player. Hitting the player
                // only leaves the loop, so onTick still runs; the cell checks return instead.
                for (int i = 2; (i <= speed); i += 2) {
                    moveWithRedraw(facing, 2);
                    if ((tryCellOverlay(pixel.x, pixel.y, GameCanvas.player.pixel.x, GameCanvas.player.pixel.y) >= 0)) {
                        GameCanvas.player.takeHit(facing, 4, damage);
                        applyAction(5);
                        break;
                    }
                    scanPosition();
                    Actor actor = Engine.canvas.pieceById(occupantId1);
                    if ((actor != null)) {
                        switch (actor.kind) {
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 11:
                            case 17: {
                                applyAction(5);
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                    } else if ((tileCode == 99)) {
                        applyAction(5);
                        return;
                    }
                }
                break;
            }
            case 40: {
                // Within 2 cells of the player, on tickReady, kind 40 turns toward the player for
                // 24 ticks.
                if (isNear(GameCanvas.player, 2) && tickReady) {
                    moveTimer = 12 * 2;
                    facing = directionToward(GameCanvas.player);
                    applyAction(1);
                }
                // While the timer runs, it moves only in moveMode 6. Being blocked by the player
                // (threatened) starts event 4, and any other block ends the walk.
                if ((moveTimer > 0)) {
                    if (canMove(facing, speed)) {
                        if ((moveMode == 6)) {
                            moveWithRedraw(facing, speed);
                        }
                        break;
                    }
                    if (threatened) {
                        applyAction(4);
                        break;
                    }
                    moveTimer = 0;
                    break;
                }
                // On the ground with no timer left, it picks a new facing, never the reverse, for
                // 60 ticks.
                if ((pixel.z == 0) && tickReady) {
                    facing = randomFacingOf(facing);
                    moveTimer = 12 * 5;
                    applyAction(1);
                }
                break;
            }
            case 41: {
                // Kind 41 turns toward the player only within 1 cell. It goes idle with event 0 as
                // soon as a wall blocks it or its timer ends.
                if (isNear(GameCanvas.player, 1) && tickReady) {
                    facing = directionToward(GameCanvas.player);
                    moveTimer = 12 * 2;
                    applyActionFacing(facing, 1);
                }
                if ((moveTimer > 0)) {
                    if (canMove(facing, speed)) {
                        moveWithRedraw(facing, speed);
                        break;
                    }
                    if (threatened) {
                        applyAction(4);
                        break;
                    }
                    applyAction(0);
                    break;
                }
                applyAction(0);
                break;
            }
            case 42: {
                // Kind 42 charges while within 3 cells of the player and charging, closing 4
                // pixels horizontally and 2 vertically per tick. Contact at mask value 8 lands one
                // hit and ends the charge. Otherwise it walks back toward anchor; on arrival it
                // turns left and sets the target 3 cells ahead, so each patrol leg turns left.
                if (isNear(GameCanvas.player, 3) && charging) {
                    stepTowardTarget(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, 4, 2);
                    int cx = pixel.x;
                    int cy = pixel.y;
                    if (tryCellOverlay(cx, cy, GameCanvas.player.pixel.x, GameCanvas.player.pixel.y) == 4) {
                        charging = false;
                        GameCanvas.player.takeHit(directionToward(GameCanvas.player), 5, damage);
                    }
                } else if (!stepTowardTarget(anchor.x, anchor.y, 2, 1)) {
                    charging = true;
                    facing = turnLeft(facing);
                    applyAction(1);
                    for (int gen = 0; gen < 3; gen++) {
                        Engine.stepTile(target, Engine.leftChild(facing), 1);
                        setTargetCell(target.x, target.y);
                    }
                }
                // Each step sets the pixel timer again, to 16 plus randomRaw(3).
                pixel.setTimer(16 + Engine.randomRaw(3));
                break;
            }
            case 43:
            case 44: {
                // Kinds 43 and 44 chase within 1 cell and aim again on each tickReady. Further
                // away they walk out moveTimer, then pause for 10 ticks if blocked or 5 when the
                // timer is done.
                if (isNear(GameCanvas.player, 1)) {
                    if (canMove(facing, speed)) {
                        moveWithRedraw(facing, speed);
                    } else {
                        moveTimer = 0;
                        applyAction(0);
                    }
                    if (tickReady) {
                        facing = directionToward(GameCanvas.player);
                        applyAction(1);
                    }
                    break;
                }
                if ((moveTimer > 0)) {
                    if (canMove(facing, speed)) {
                        moveWithRedraw(facing, speed);
                        break;
                    }
                    moveTimer = 10;
                    applyAction(0);
                    break;
                }
                moveTimer = 5;
                applyAction(0);
                break;
            }
            default: {
                break;
            }
        }
        if (tickReady) {
            onTick();
        }
    }

    /**
     * Moves at most dx horizontally and dy vertically toward (cx, cy) without overshooting, then
     * derives the cell again. Example: pixel (10, 5), target (12, 9), dx 4 and dy 2 give (12, 7)
     * and true. It returns false only when already on the point.
     */
    boolean stepTowardTarget(int cx, int cy, int dx, int dy) {
        boolean i = false;
        if ((pixel.x < cx)) {
            pixel.x = Math.min(cx, pixel.x + dx);
            i = true;
        } else if ((pixel.x > cx)) {
            pixel.x = Math.max(cx, pixel.x - dx);
            i = true;
        }
        if ((pixel.y < cy)) {
            pixel.y = Math.min(cy, pixel.y + dy);
            i = true;
        } else if ((pixel.y > cy)) {
            pixel.y = Math.max(cy, pixel.y - dy);
            i = true;
        }
        position.set(cellPoint(pixel.x, pixel.y));
        return i;
    }

    /**
     * Hits are ignored in phases 2 and 3 and while waiting. dx is stored as the knockback
     * direction and dy as its length, and health is clamped at 0. Outside phase 13 the piece
     * enters event 2, whose tick runs the knockback. In phase 13 there is no knockback: 12 ticks
     * of waiting follow, or event 3 at 0 health.
     */
    void takeHit(int dx, int dy, int amount) {
        if (!((phase == 2) || (phase == 3) || waiting)) {
            lastX = dx;
            cooldown = dy;
            health = Math.max(0, health - amount);
            if (phase != 13) {
                applyAction(2);
            } else if (health > 0) {
                waiting = true;
                moveTimer = 12;
            } else {
                applyAction(3);
            }
        }
    }

    /**
     * Counts cooldown down first, then moves by what is left if canMove allows it. A cooldown of 4
     * moves 3, 2 and 1 pixels, 6 in all, over four ticks.
     */
    void tickCooldown() {
        cooldown = Math.max(0, cooldown - 1);
        if ((cooldown > 0) && canMove(lastX, cooldown)) {
            moveWithRedraw(lastX, cooldown);
        }
    }

    /**
     * Runs once tickReady is set. It lowers the canvas spawnDelay (not below 0), plays event 19,
     * clears the board mark and calls finishMove. Every kind except 42 and 43 and up then calls
     * spawnMonster at its pixel when randomInt(100) gives less than 50.
     */
    void die() {
        if (tickReady) {
            Engine.canvas.spawnDelay = Math.max(0, Engine.canvas.spawnDelay - 1);
            applyAction(19);
            eraseFromBoard();
            Engine.canvas.finishMove();
            if (!((kind >= 43) || (kind == 42))) {
                if (Engine.randomInt(100) < 50) {
                    Engine.canvas.spawnMonster(pixel.x, pixel.y);
                }
            }
        }
    }

    /**
     * Creates a piece with kindArg as the first constructor argument, 0 as the second and redraw
     * priority 1, at the half-step probe point ahead of this pixel. The new piece faces dir in
     * event 1, with speed 4 and height 12, and is queued in Engine.canvas.spawned.
     */
    void spawnSummon(int kindArg, int dir) {
        Piece lg = new Piece(kindArg, 0, 1);
        setProbeDirectionMove(pixel.x, pixel.y, dir, 1);
        lg.syncPosition(Engine.resultTile.x, Engine.resultTile.y);
        lg.applyActionFacing(dir, 1);
        lg.speed = 4;
        lg.pixel.z = 12;
        Engine.canvas.spawned.addElement(lg);
    }

    /**
     * Player hits are handled before the enemy's phase runs. A hit needs the player in phase 10
     * and this enemy outside phases 2 and 3. The mask is placed at the half-step point in front of
     * the player and tested at this enemy's pixel, and kinds 43 and 44 in phase 4 are never hit.
     */
    void updateEnemy() {
        if (GameCanvas.player.phase == 10 && phase != 2 && phase != 3) {
            int hit = 0;
            GameCanvas.player.setProbeDirectionMove(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, GameCanvas.player.facing, 1);
            if (tryCellOverlay(pixel.x, pixel.y, Engine.resultTile.x, Engine.resultTile.y) >= 0
                    && (kind != 43 && kind != 44 || phase != 4)) {
                hit = 1;
            }
            if (hit != 0) {
                takeHit(GameCanvas.player.facing, 4, GameCanvas.player.damage);
            }
        }
        // Phase 0 picks an action, 1 moves, 2 runs the knockback and then recovers or dies, and 3
        // calls die. Phases 4, 5 and 6 are the attack, close hit and summon steps, and 8 to 10 are
        // timed waits.
        switch (phase) {
            case 0: {
                chooseNextAction();
                break;
            }
            case 1: {
                updateBehavior();
                break;
            }
            case 2: {
                tickCooldown();
                if ((cooldown == 0) && tickReady) {
                    if (health > 0) {
                        moveTimer = 0;
                        applyAction(0);
                        break;
                    }
                    // At 0 health, kind 43 resets the player and calls setCell(17, 0) and
                    // advanceTurn(1, 1). Kind 44 resets the player, calls setCell(22, 0) and sets
                    // 12 ticks. Every enemy then plays event 3, and phase 3 calls die.
                    if ((kind == 43)) {
                        GameCanvas.player.applyAction(0);
                        Engine.canvas.setCell(17, 0);
                        Engine.canvas.advanceTurn(1, 1);
                    } else if ((kind == 44)) {
                        GameCanvas.player.applyAction(0);
                        Engine.canvas.setCell(22, 0);
                        moveTimer = 12;
                    }
                    applyAction(3);
                }
                break;
            }
            case 3: {
                die();
                break;
            }
            case 4: {
                updateAttack();
                break;
            }
            case 5: {
                updateBehaviorTick();
                break;
            }
            case 6: {
                updateSummon();
                break;
            }
            case 8: {
                // Phase 8 waits out moveTimer, then plays event 4 with 24 ticks.
                if ((moveTimer == 0)) {
                    applyAction(4);
                    moveTimer = 12 * 2;
                }
                if (tickReady) {
                    onTick();
                }
                break;
            }
            case 9: {
                // Phase 9 waits out moveTimer, then plays event 6 and clears highlighted.
                if ((moveTimer == 0)) {
                    applyAction(6);
                    highlighted = false;
                }
                break;
            }
            case 10: {
                if ((moveTimer == 0)) {
                    applyAction(0);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Picks the next action for an enemy in phase 0.
     */
    void chooseNextAction() {
        switch (kind) {
            case 40: {
                if ((pixel.z != 0)) return;
                facing = randomFacingOf(facing);
                applyAction(1);
                break;
            }
            case 41: {
                // A roll below 85 out of 100 walks for 24 ticks, half of them with a new facing.
                // Otherwise event 5 plays; in phase 5, updateBehaviorTick spawns kind 20 while
                // moveMode is 4.
                if ((Engine.randomInt(100) < 85)) {
                    if ((Engine.randomInt(2) < 1)) {
                        facing = randomFacingOf(facing);
                    }
                    moveTimer = 12 * 2;
                    applyAction(1);
                    break;
                }
                applyAction(5);
                break;
            }
            case 42: {
                applyAction(1);
                break;
            }
            case 43:
            case 44: {
                // Faces the player, then acts only when moveTimer is 0. break decide leaves the
                // block so that onTick still runs.
                facing = directionToward(GameCanvas.player);
                decide:
                {
                    if ((moveTimer == 0)) {
                        // When the player is not right ahead and threatened is clear: if the
                        // player is within 4 cells straight ahead, event 8 or 9 plays with 12
                        // ticks. Otherwise a roll below 30 while further than 2 cells plays event
                        // 9 for 10 ticks. Beyond 4 cells the enemy wanders for 24 ticks; closer,
                        // it walks for 12 ticks or waits 5.
                        if (!isAhead(GameCanvas.player, 1) && !threatened) {
                            if (isAhead(GameCanvas.player, 4)) {
                                if ((Engine.randomInt(2) == 0)) {
                                    moveTimer = 12;
                                    applyActionFacing(facing, 8);
                                } else {
                                    moveTimer = 12;
                                    applyActionFacing(facing, 9);
                                }
                            } else {
                                if ((Engine.randomInt(100) < 30) && !isNear(GameCanvas.player, 2)) {
                                    moveTimer = 10;
                                    applyActionFacing(facing, 9);
                                    break decide;
                                }
                                if (!isNear(GameCanvas.player, 4)) {
                                    moveTimer = 12 * 2;
                                    facing = randomFacingOf(facing);
                                    applyAction(1);
                                } else if ((Engine.randomInt(2) == 0)) {
                                    moveTimer = 12;
                                    applyAction(1);
                                } else {
                                    moveTimer = 5;
                                }
                            }
                        } else {
                            // When the player is right ahead or threatened is set, a roll below 3
                            // out of 10 plays event 8 with 12 ticks, and otherwise event 5, whose
                            // close hit updateBehaviorTick handles.
                            threatened = true;
                            if ((Engine.randomInt(10) < 3)) {
                                moveTimer = 12;
                                applyActionFacing(facing, 8);
                            } else {
                                applyActionFacing(facing, 5);
                            }
                        }
                    }
                }
                if (tickReady) {
                    onTick();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Puts the half-step point in front of the enemy into Engine.resultTile, which the hit tests
     * below use as the mask base for the player's pixel.
     */
    void updateAttack() {
        setProbeDirectionMove(pixel.x, pixel.y, facing, 1);
        switch (kind) {
            case 40: {
                // A threatened kind 40 hits once with cooldown 3 when the player's pixel is inside
                // the mask. On the ground at tickReady it idles with moveTimer 12 divided by 1 to
                // 4, giving 12, 6, 4 or 3.
                if (threatened) {
                    if (tryCellOverlay(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, Engine.resultTile.x, Engine.resultTile.y) >= 0) {
                        GameCanvas.player.takeHit(facing, 3, damage);
                        threatened = false;
                    }
                }
                if (tickReady && pixel.z == 0) {
                    moveTimer = 12 / (Engine.randomInt(4) + 1);
                    pending = 0;
                    threatened = false;
                    applyAction(0);
                }
                break;
            }
            case 41: {
                if (threatened) {
                    if (tryCellOverlay(GameCanvas.player.pixel.x, GameCanvas.player.pixel.y, Engine.resultTile.x, Engine.resultTile.y) >= 0
                            && moveMode > 2) {
                        GameCanvas.player.takeHit(facing, 3, damage);
                        threatened = false;
                    }
                }
                if (tickReady) {
                    moveTimer = 12 / (Engine.randomInt(4) + 1);
                    pending = 0;
                    threatened = false;
                    applyAction(0);
                }
                break;
            }
            case 43:
            case 44: {
                // Kinds 43 and 44 rush 4 pixels per tick until moveTimer runs out. threatened is
                // cleared before canMove, so the check after it only sees this tick's block by the
                // player. That case hits the player with cooldown 5 and pauses 10 or 20 ticks; a
                // block by anything else starts event 10 with 30 ticks.
                if (moveTimer == 0) {
                    threatened = false;
                    moveTimer = 12;
                    applyAction(0);
                } else {
                    threatened = false;
                    if (canMove(facing, 4)) {
                        moveWithRedraw(facing, 4);
                    } else if (threatened) {
                        GameCanvas.player.takeHit(facing, 5, damage);
                        threatened = false;
                        moveTimer = Engine.randomInt(2) == 0 ? 10 : 20;
                        applyAction(0);
                    } else {
                        moveTimer = 30;
                        applyAction(10);
                    }
                }
                if (tickReady) {
                    onTick();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs phase 5 of the enemies that use it, with the half-step point ahead placed in
     * Engine.resultTile.
     */
    void updateBehaviorTick() {
        setProbeDirectionMove(pixel.x, pixel.y, facing, 1);
        switch (kind) {
            case 41: {
                // On every tick with moveMode 4, kind 41 spawns a kind 20 projectile. On tickReady
                // it walks on for 24 ticks, half the time with a new facing.
                if (moveMode == 4) {
                    spawnSummon(20, facing);
                }
                if (tickReady) {
                    if (Engine.randomInt(2) < 1) {
                        facing = randomFacingOf(facing);
                    }
                    moveTimer = 12 * 2;
                    applyAction(1);
                }
                break;
            }
            case 43:
            case 44: {
                // A threatened kind 43 or 44 hits the player with cooldown 3 at tickReady, then
                // pauses 5 or 10 ticks in event 0.
                if (threatened && tickReady) {
                    GameCanvas.player.takeHit(facing, 3, damage);
                    threatened = false;
                    moveTimer = Engine.randomInt(2) == 0 ? 5 : 10;
                    applyActionFacing(facing, 0);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On every tick with moveMode 1 it spawns a kind 23 projectile and returns to event 0 with 5
     * or 10 ticks. At tickReady it returns to event 0 with 5 ticks.
     */
    void updateSummon() {
        if (moveMode == 1) {
            spawnSummon(23, facing);
            moveTimer = Engine.randomInt(2) == 0 ? 5 : 10;
            applyActionFacing(facing, 0);
        }
        if (tickReady) {
            moveTimer = 5;
            applyActionFacing(facing, 0);
        }
    }

    /**
     * Turns the result of pixel.directionTo into a facing: 3 gives 0, 6 gives 1, 9 gives 3 and 12
     * gives 2. Any other result keeps the current facing.
     */
    int directionToward(Piece other) {
        int i = facing;
        switch (pixel.directionTo(other.pixel.x, other.pixel.y)) {
            case 3: {
                i = 0;
                break;
            }
            case 6: {
                i = 1;
                break;
            }
            case 9: {
                i = 3;
                break;
            }
            case 12: {
                i = 2;
                break;
            }
            default: {
                break;
            }
        }
        return i;
    }

    /**
     * Only kinds 40, 41, 43 and 44 randomize; every other kind gets current back.
     */
    int randomFacingOf(int current) {
        int result = current;
        int opposite = reverse(current);
        switch (kind) {
            case 40: {
                // Kind 40 rolls again until the result is not the opposite, so from facing 1 it
                // never returns 3.
                do {
                    result = Engine.randomInt(4);
                } while ((result == opposite));
                break;
            }
            case 41: {
                int roll = Engine.randomInt(100);
                // With a free way ahead, kind 41 keeps its facing on rolls 0 to 74, reverses on 75
                // to 79, turns right on 80 to 89 and left on 90 to 99. When blocked, rolls 0 to 39
                // turn right, 40 to 79 turn left and 80 to 99 reverse. The canMove call also
                // rewrites tileCode, the occupant ids, Engine.resultTile and possibly threatened.
                if (canMove(current, speed)) {
                    result = roll < 75 ? current : roll < 80 ? reverse(current) : roll < 90 ? turnRight(current) : turnLeft(current);
                    break;
                }
                result = roll < 40 ? turnRight(current) : roll < 80 ? turnLeft(current) : reverse(current);
                break;
            }
            case 44:
            case 43: {
                int roll = Engine.randomInt(100);
                // Kinds 43 and 44 use kind 41's free-way split without checking the way ahead.
                result = roll < 75 ? current : roll < 80 ? reverse(current) : roll < 90 ? turnRight(current) : turnLeft(current);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }
}
