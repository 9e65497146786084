/**
 * Shared mutable state lives in GameScreen.scratchBox. moveTo, probeMove, previewPosition,
 * canReach and computeTarget all leave their result there, and toPoint's result is also read back
 * through it. Copy the cursor's origin before the next such call overwrites it.
 */
public class Actor extends AnimationPlayer
{
    /**
     * Cell coordinates of the tile the actor stands on. stepPosition, syncPosition and moveTowards
     * keep it matched to the pixel origin in bounds by converting through makePoint.
     */
    BoundingBox position;
    /**
     * Cell one step ahead of position, set by updateTarget or setTargetPos. For type 20 it is the
     * patrol goal, seeded from position in applyTypeStats and pushed three cells on each turn in
     * tryMove.
     */
    BoundingBox target;
    /**
     * Pixel origin of target, rebuilt through toPoint whenever target changes. Types 3, 4 and 10
     * test it with overlapsOnSide to detect arrival, and type 20 walks its bounds toward it.
     */
    BoundingBox nextPosition;

    /**
     * Direction index 0..3. setFacing flips the sprite for 0 and 1 and unflips it for 2 and 3, and
     * setState reuses this value when only the state changes.
     */
    int facing;
    /**
     * Pixels moved per step. Type 10 uses 1. resetToIdle sets it to 0, and a pushed type 2 block
     * raises it by 1 per tick up to 4.
     */
    int stepRate = 2;
    /**
     * Static, so one value is shared by every actor. update resets it to 0 while the player is in
     * state 5.
     */
    static int fallSpeed = 0;
    /**
     * pendingDir and waitTimer are stored by takeHit. knockbackStep uses waitTimer both as a
     * countdown and as the step size, so the push slows down as it runs.
     */
    int pendingDir;
    int waitTimer;
    /**
     * Layer index passed to setTileByte by releaseLane and claimLane. isHigherPriority treats the
     * smaller value as higher, and type 13 switches between 1 and 0 as its state changes.
     */
    int priority;
    /**
     * Value claimLane writes into the map and occupantIdAt reports for this actor. Because
     * releaseLane writes 0 and occupantIdAt returns 0 for no actor, 0 reads as an empty cell.
     */
    int spriteId = -1;
    /**
     * Raw stateIdAt value of the previewed cell, stored by evaluateSurroundings before its low
     * nibble chooses exit or tutorial handling.
     */
    int tileCode;
    /**
     * tileType, occupantId0 and occupantId1 are overwritten together by probeStep, scanTarget or
     * scanPosition, so they describe whichever cell was scanned last.
     */
    int tileType;
    int occupantId0;
    int occupantId1;
    int mirrored;
    /**
     * Set by canAdvance when an actor of type 20 or above has a step refused because of where the
     * player's bounds are.
     */
    boolean blocked;
    /**
     * Set by link and cleared by unlink. checkTransitions reads it so that a linked player
     * standing on a 98 tile with layer 0 empty does not enter state 5.
     */
    boolean linked;
    /**
     * Type 20 chases the player only while this is true. A landed hit clears it, and reaching the
     * end of a patrol leg sets it again.
     */
    boolean chasing;
    /**
     * While true, tick draws the player only on even cooldown values and takeHit ignores hits.
     * update clears it once cooldown reaches 0.
     */
    boolean stalled;
    /**
     * Set for type 1 in applyTypeStats. update then centres the camera on bounds each tick while
     * the actor is visible.
     */
    boolean followedByCamera;
    /**
     * Set in both directions by bindTo, so on a player it points at the held block and on that
     * block it points back at the player.
     */
    Actor parent;
    /**
     * Set in both directions by link. Type 10 uses it to carry the actor standing on it.
     */
    Actor partner;
    /**
     * Per-instance number. Type 5 uses it as a switch id, and types 9 and 12 use it as a slot in
     * savedItemFlags.
     */
    int index;
    /**
     * Counted down by one per update and never below 0. It times the blink, the wait before a type
     * 1 transition and the pause of type 10 on a turn tile.
     */
    int cooldown;
    int delay;
    /**
     * Ticks the push direction has been held in states 12 and 13. It is reset after every push
     * attempt and on release.
     */
    int idleCount;
    /**
     * Hit points. takeHit subtracts damage and clamps at 0. Type 1 starts with 200 and type 20
     * with 15.
     */
    int energy;
    /**
     * Damage this actor deals through takeHit. The player's range hits type 20, and a type 13's
     * range hits the player below level 17.
     */
    int range;

    /**
     * offsetX and offsetY pair index by index: (0,0), (16,−8), (−16,−8), (0,−16). hasNeighborAt
     * probes these four points, and tick draws type 10 at each of them.
     */
    static int[] offsetX = {0, 16, -16, 0};
    static int[] offsetY = {0, -8, -8, -16};

    public Actor(int actorType, int sequence) {
        // The superclass starts with the given sequence. applyState then starts it again before
        // any box exists, so nothing there may touch position, target or nextPosition.
        super(actorType, sequence);
        applyState(sequence);
        // All three cell boxes are allocated here, so any constructor that reads them must chain
        // to this one first.
        this.position = new BoundingBox();
        this.target = new BoundingBox();
        this.nextPosition = new BoundingBox();
    }

    /**
     * applyTypeStats runs here with position still at its default origin.
     */
    public Actor(int actorType, int sequence, int initialPriority) {
        // priority is set before applyTypeStats because type 1's setState(0) can run
        // changePriority-style lane code in other types and the lane layer depends on it.
        this(actorType, sequence);
        this.priority = initialPriority;
        this.applyTypeStats();
    }

    /**
     * The order matters. initPosition has to run before applyTypeStats so that the case-20 code copies
     * the actual start tile into target.
     */
    public Actor(int actorType, int sequence, int initialPriority, int actorIndex, int cellX, int cellY) {
        this(actorType, sequence);
        this.priority = initialPriority;
        this.initPosition(cellX, cellY);
        // setIndex has no dependency on position, so its place between initPosition and
        // applyTypeStats does not matter.
        this.setIndex(actorIndex);
        this.applyTypeStats();
    }

    /**
     * Nulls this actor's own box and link references. Afterward, any method that reads position,
     * target or nextPosition would throw, so this must be the last call on the actor.
     */
    void clearLinks() {
        this.position = null;
        this.target = null;
        this.nextPosition = null;
        this.parent = null;
        this.partner = null;
    }

    /**
     * Only type 20 reaches the code after the switch, because every other case returns. The
     * trailing "case 20:" label is what lets it fall out of the switch.
     */
    void applyTypeStats() {
        switch (this.type) {
            case 1: {
                // With facing still at its default 0, setState(0) picks animation 5 here, the dir
                // 0/3 variant of state 0.
                this.followedByCamera = true;
                this.energy = 200;
                this.range = 15;
                this.setState(0);
                return;
            }
            case 10: {
                // Type 10 moves one pixel per tick, so it reaches its next tile only after several
                // ticks of tryMove.
                this.stepRate = 1;
                return;
            }
            case 13: {
                this.range = 10;
                return;
            }
            default: {
                return;
            }
            case 20:
        }
        // This reads position and target. Callers that want a real start tile must call
        // initPosition before applyTypeStats, as the six-argument constructor does.
        this.energy = 15;
        this.range = 1;
        this.target.copyOriginFrom(this.position);
        // An anchor of 16 gives drawMarker its smallest 4×2 ellipse. tryMove for type 20 later
        // varies the anchor around 16 each tick.
        this.bounds.setAnchor(16);
    }

    void setIndex(int index) {
        this.index = index;
    }

    BoundingBox makePoint(int px, int py) {
        // Pixel to cell, the inverse of toPoint. Every caller copies the result into position at
        // once rather than keeping the returned box.
        return GameScreen.computeCellBox(px, py, 32, 16, 1);
    }

    /**
     * Converts a tile to its pixel origin. Callers such as canMoveTo and tileTypeAhead read the
     * answer from GameScreen.scratchBox rather than from the return value.
     */
    BoundingBox toPoint(int cellX, int cellY) {
        return GameScreen.computeCell(cellX, cellY, 32, 16, 1);
    }

    void initPosition(int cellX, int cellY) {
        // position receives cell coordinates and bounds receives that cell's pixel origin, so the
        // actor starts exactly on its tile with no partial step.
        this.position.setOrigin(cellX, cellY);
        this.bounds.copyOriginFrom(this.toPoint(cellX, cellY));
    }

    void updateTarget(int dir) {
        // moveTo leaves the ahead cell in the shared cursor, so target must copy it before toPoint
        // runs. nextPosition is then rebuilt from target rather than from the cursor.
        this.target.copyOriginFrom(this.moveTo(this.position.originX, this.position.originY, dir));
        this.nextPosition.copyOriginFrom(this.toPoint(this.target.originX, this.target.originY));
    }

    void setTargetPos(int cellX, int cellY) {
        // Used in a loop by type 20's turn, which keeps nextPosition matched to target after each
        // cell advance.
        this.target.setOrigin(cellX, cellY);
        this.nextPosition.copyOriginFrom(this.toPoint(this.target.originX, this.target.originY));
    }

    void syncPosition(int px, int py) {
        // bounds is set first because position is derived from it. An off-grid pixel point lands
        // position on whichever cell makePoint returns.
        this.bounds.setOrigin(px, py);
        this.position.copyOriginFrom(this.makePoint(this.bounds.originX, this.bounds.originY));
    }

    void setFacing(int dir) {
        // Only 0..3 change the flip. Any other value still becomes facing because the assignment
        // follows the switch.
        switch (dir) {
            case 0: {
                this.setFlipped(1);
                break;
            }
            case 1: {
                this.setFlipped(1);
                break;
            }
            case 2: {
                this.setFlipped(0);
                break;
            }
            case 3: {
                this.setFlipped(0);
                break;
            }
        }
        this.facing = dir;
    }

    /**
     * (dir + 3) & 3 steps back one direction index and wraps: 0→3, 1→0, 2→1, 3→2. Addition binds
     * tighter than &.
     */
    int turnLeft(int dir) {
        return dir + 3 & 3;
    }

    /**
     * Equivalent to (dir + 2) & 3 for 0..3. Any other value is returned unchanged.
     */
    int oppositeDir(int dir) {
        switch (dir) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            default: {
                return dir;
            }
        }
    }

    public void setState(int newState) {
        // Keeps the current facing, so for types 1 and 12 the flip and the dir 0/3 animation
        // choice stay as they were.
        this.setFacingAndState(this.facing, newState);
    }

    /**
     * Picks an animation for dir and state newState by type. For ids 1 and 12, directions 0
     * and 3 use a second set of animations (offset 5 for id 1, 3 for id 12). Unlisted combinations
     * start animation 0.
     */
    public void setFacingAndState(int dir, int newState) {
        int startAnim = 0;
        // facing is set even for ids that don't call setFacing; later setState(newState) reuses it.
        this.facing = dir;
        switch (this.type) {
            case 1: {
                this.setFacing(dir);
                switch (newState) {
                    case 0: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 5;
                            break;
                        }
                        startAnim = 0;
                        break;
                    }
                    case 1: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 6;
                            break;
                        }
                        startAnim = 1;
                        break;
                    }
                    case 2:
                    case 3:
                    case 5: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 5;
                        } else {
                            startAnim = 0;
                        }
                        // States 2, 3 and 5 share the idle frames, and entering any of them lets
                        // go of a bound block. Being hit, running out of energy or entering state
                        // 5 therefore ends a push.
                        this.unbind();
                        break;
                    }
                    case 10: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 7;
                            break;
                        }
                        startAnim = 2;
                        break;
                    }
                    case 12: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 8;
                            break;
                        }
                        startAnim = 3;
                        break;
                    }
                    case 13: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 9;
                            break;
                        }
                        startAnim = 4;
                        break;
                    }
                }
                break;
            }
            case 2:
            case 4:
            case 10:
            case 14: {
                startAnim = 0;
                break;
            }
            case 3:
            case 5: {
                switch (newState) {
                    case 0: {
                        startAnim = 0;
                        break;
                    }
                    case 2: {
                        startAnim = 2;
                        break;
                    }
                    case 3: {
                        startAnim = 1;
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 15: {
                switch (newState) {
                    case 0:
                    case 4: {
                        startAnim = 0;
                        break;
                    }
                    case 2:
                    case 3: {
                        startAnim = 1;
                        break;
                    }
                }
                break;
            }
            case 12: {
                this.setFacing(dir);
                switch (newState) {
                    case 0: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 3;
                            break;
                        }
                        startAnim = 0;
                        break;
                    }
                    case 3: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 4;
                            break;
                        }
                        startAnim = 1;
                        break;
                    }
                    case 2: {
                        if (dir == 0 || dir == 3) {
                            startAnim = 5;
                            break;
                        }
                        startAnim = 2;
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (newState) {
                    case 0: {
                        startAnim = 0;
                        // Type 13 claims layer 1 while idle and moves to layer 0 in states 2 and
                        // 3. canAdvance reads occupants from layer 1, so only an idle type 13
                        // stops the player.
                        this.changePriority(1);
                        break;
                    }
                    case 2:
                    case 3: {
                        startAnim = 1;
                        this.changePriority(0);
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (newState) {
                    case 0:
                    case 1: {
                        // Type 20 uses its own flip mapping, with directions 0 and 2 unflipped and
                        // 1 and 3 flipped, unlike setFacing's pairing.
                        if (dir == 0 || dir == 2) {
                            this.setFlipped(0);
                        } else {
                            this.setFlipped(1);
                        }
                        startAnim = 0;
                        break;
                    }
                    case 2: {
                        startAnim = 1;
                        break;
                    }
                    case 3: {
                        startAnim = 2;
                        break;
                    }
                }
                break;
            }
        }
        // recordState runs even for state 19, so the state is updated while the running animation
        // is left as it is.
        this.recordState(newState);
        // State 19 keeps the current animation instead of restarting one. finishDying uses it to
        // hold the last frame.
        if (newState != 19) {
            this.startSequence(startAnim);
        }
    }

    void applyState(int sequence) {
        this.startSequence(sequence);
    }

    boolean isHigherPriority(Actor actor) {
        // Ordering: the smaller priority wins first. Ties fall through to cell Y, cell X, pixel Y
        // and then pixel X, each smaller value winning. Two actors equal in all five return false
        // both ways.
        if (this.priority < actor.priority) {
            return true;
        }
        if (this.priority > actor.priority) {
            return false;
        }
        // Example: both have priority 0, this at cell row 3 and the other at row 5, so this
        // returns true without looking at X.
        if (this.position.originY < actor.position.originY) {
            return true;
        }
        if (this.position.originY > actor.position.originY) {
            return false;
        }
        if (this.position.originX < actor.position.originX) {
            return true;
        }
        if (this.position.originX > actor.position.originX) {
            return false;
        }
        if (this.bounds.originY < actor.bounds.originY) {
            return true;
        }
        if (this.bounds.originY > actor.bounds.originY) {
            return false;
        }
        if (this.bounds.originX < actor.bounds.originX) {
            return true;
        }
        return false;
    }

    void stepPosition(int dir, int step) {
        // A zero step returns at once, so callers can pass a stepRate or waitTimer that has
        // reached 0 without moving the actor or touching its lane.
        if (step == 0) {
            return;
        }
        GameScreen.moveBoxBy(this.bounds, dir, step);
        // bounds moves by pixels and position is re-derived, so position changes only when the
        // pixel move crosses into a new cell as makePoint sees it.
        this.position.copyOriginFrom(this.makePoint(this.bounds.originX, this.bounds.originY));
    }

    void performStep(int dir, int step) {
        if (step == 0) {
            return;
        }
        // Types 1, 10 and 20 move without touching the lane map. Every other type clears its old
        // cell, moves, then writes spriteId into whatever cell it now occupies.
        switch (this.type) {
            case 1:
            case 10:
            case 20: {
                this.stepPosition(dir, step);
                break;
            }
            default: {
                this.releaseLane();
                this.stepPosition(dir, step);
                this.claimLane();
                break;
            }
        }
    }

    void changePriority(int newPriority) {
        // The release must use the old priority and the claim the new one, so the entry moves from
        // one layer to the other without being left in both.
        this.releaseLane();
        this.priority = newPriority;
        this.claimLane();
    }

    void releaseLane() {
        // Writes 0 into this actor's cell at layer priority, which occupantIdAt and canAdvance
        // later read as empty.
        AnimationPlayer.screen.setTileByte(this.position.originX, this.position.originY, 0, this.priority);
    }

    void claimLane() {
        AnimationPlayer.screen.setTileByte(this.position.originX, this.position.originY, this.spriteId, this.priority);
    }

    void probeStep(int px, int py, int dir, int step) {
        // tileTypeAhead, occupantAhead and probeMove each overwrite the shared cursor, so only the
        // final probeMove's preview survives for the caller.
        this.tileType = this.tileTypeAhead(px, py, dir, step);
        this.occupantId0 = this.occupantAhead(px, py, dir, step, 0);
        this.occupantId1 = this.occupantAhead(px, py, dir, step, 1);
        this.probeMove(px, py, dir, step);
    }

    void scanTarget() {
        // Reads the cell in target, used after updateTarget to check whether a pushed block may
        // enter it.
        this.tileType = AnimationPlayer.screen.tileTypeAt(this.target.originX, this.target.originY);
        this.occupantId0 = this.occupantIdAt(this.target.originX, this.target.originY, 0);
        this.occupantId1 = this.occupantIdAt(this.target.originX, this.target.originY, 1);
    }

    void scanPosition() {
        // Reads the actor's own cell. checkTransitions calls this each tick, and type 15 also
        // calls it on the player.
        this.tileType = AnimationPlayer.screen.tileTypeAt(this.position.originX, this.position.originY);
        this.occupantId0 = this.occupantIdAt(this.position.originX, this.position.originY, 0);
        this.occupantId1 = this.occupantIdAt(this.position.originX, this.position.originY, 1);
    }

    void attachTo(Actor child) {
        // Links player and block both ways and enters state 12. update then counts held ticks
        // before the first push.
        this.bindTo(child);
        this.setState(12);
    }

    /**
     * Only parents with type 2, 3 or 4 can be pushed. A parent already in a non-zero state
     * ignores the push.
     */
    void pushBoundBlock(int dir) {
        if (this.parent != null) {
            switch (this.parent.type) {
                case 2:
                case 3:
                case 4: {
                    if (this.parent.state != 0) {
                        return;
                    }
                    // The target cell moves one step along dir before it is scanned, so tileType
                    // and occupants describe where the block would go.
                    this.parent.updateTarget(dir);
                    this.parent.scanTarget();
                    // For tileType 0 or 98 with layer 1 empty, the parent is started directly in
                    // state 1 and the pusher enters state 13. An occupied cell or tileType 99 ends
                    // the bind. Other codes change nothing, though the parent's target has already
                    // been moved.
                    switch (this.parent.tileType) {
                        case 0:
                        case 98: {
                            if (this.parent.occupantId1 != 0) {
                                this.parent.resetToIdle();
                                this.unbind();
                                this.setState(0);
                                break;
                            }
                            // facing and state are assigned directly rather than through setState,
                            // so the block's animation is not restarted. update's state-1 branch
                            // for types 2 to 4 then drives it through tryMove.
                            this.parent.facing = dir;
                            this.parent.state = 1;
                            this.setState(13);
                            break;
                        }
                        case 99: {
                            this.parent.resetToIdle();
                            this.unbind();
                            this.setState(0);
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            this.setState(0);
        }
    }

    void link(Actor actor) {
        // A player in state 5 or a null actor leaves the existing link untouched.
        if (this.state == 5) {
            return;
        }
        if (actor == null) {
            return;
        }
        // Links both ways, so unlink on either side can clear the other's reference.
        this.partner = actor;
        actor.partner = this;
        this.linked = true;
    }

    void unlink() {
        this.linked = false;
        if (this.partner != null) {
            // Clears the partner's reference to its own partner before dropping it, so neither
            // side keeps a one-sided link.
            if (this.partner.partner != null) {
                this.partner.partner = null;
            }
            this.partner = null;
        }
    }

    void bindTo(Actor actor) {
        if (actor == null) {
            return;
        }
        // Mutual binding, as with link. unbind from either actor clears both sides.
        this.parent = actor;
        actor.parent = this;
    }

    void unbind() {
        if (this.parent != null) {
            if (this.parent.parent != null) {
                this.parent.parent = null;
            }
            this.parent = null;
        }
    }

    void resetToIdle() {
        // Setting stepRate to 0 makes the next push start slowly, since type 2 raises it by one
        // per tick. initPosition snaps bounds back to the cell's pixel origin, dropping any
        // partial step.
        this.stepRate = 0;
        this.initPosition(this.position.originX, this.position.originY);
        // Only a moving state 1 drops to 0. Other states such as 2 or 3 stay as they are.
        if (this.state == 1) {
            this.state = 0;
        }
    }

    boolean canMoveTo(int cellX, int cellY, int px, int py, int dir, int step) {
        // toPoint's return value is ignored. The pixel origin is read back from scratchBox as the
        // class comment describes.
        this.toPoint(cellX, cellY);
        return GameScreen.overlapsOnSide(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY, px, py, dir, step);
    }

    /**
     * Returns the tile under (px, py) measured from pixel origin (baseX, baseY), or -1 outside the
     * map.
     */
    int tileIndexAt(int px, int py, int baseX, int baseY) {
        // col is px − baseX + tileWidth and row is py − baseY + tileHeight. Example: px equal to
        // baseX gives col = tileWidth, the middle of a table that spans a tile on each side of the
        // base point.
        int col = px - (baseX - GameScreen.tileWidth);
        int row = py - (baseY - GameScreen.tileHeight);
        if (col < 0 || row < 0 || col >= GameScreen.tableCols || row >= GameScreen.tableRows) {
            return -1;
        }
        return GameScreen.tableAt(col, row);
    }

    int tileValueAt(int px, int py, int baseX, int baseY) {
        int tileIndex = this.tileIndexAt(px, py, baseX, baseY);
        // Table entries up to 3 count as no hit. Example: index 4 gives 0, index 7 gives 3, and
        // index 3 or an off-map −1 both give −1.
        if (tileIndex > 3) {
            return tileIndex - 4;
        }
        return -1;
    }

    /**
     * Probes the four offsetX/offsetY points around (baseX, baseY). It returns on the first hit,
     * otherwise false.
     */
    boolean hasNeighborAt(int px, int py, int baseX, int baseY) {
        // Stops at the first offset point whose table lookup gives a value of 0 or more.
        int probe = 3;
        while (probe >= 0) {
            if (this.tileValueAt(px, py, baseX + Actor.offsetX[probe], baseY + Actor.offsetY[probe]) >= 0) {
                return true;
            }
            --probe;
        }
        return false;
    }

    /**
     * Walks up to maxSteps steps along facing, counting its own tile, so maxSteps ≤ 0 only
     * matches an actor on the same tile.
     */
    boolean canReach(Actor actor, int maxSteps) {
        // Starts the shared cursor on this actor's own cell, which is why a same-cell actor
        // matches before any step.
        GameScreen.scratchBox.copyOriginFrom(this.position);
        if (GameScreen.scratchBox.isSameOrigin(actor.position)) {
            return true;
        }
        for (int i = 0; i < maxSteps; ++i) {
            // toAnimIndex converts facing into the direction numbering moveBox expects. The same
            // conversion is used in moveTo and in type 20's turn.
            GameScreen.moveBox(GameScreen.scratchBox, GameScreen.toAnimIndex(this.facing), 1);
            if (GameScreen.scratchBox.isSameOrigin(actor.position)) {
                return true;
            }
        }
        return false;
    }

    boolean canReachFrom(Actor actor, int radius) {
        return this.reachableWithin(actor.position.originX, actor.position.originY, radius);
    }

    /**
     * Scans a square of (2·radius+1)² cells set radius steps off in stepBox direction 0. radius = 3
     * gives 7×7 = 49 cells, radius = 0 checks only its own tile. A new box is allocated on every
     * call.
     */
    boolean reachableWithin(int cellX, int cellY, int radius) {
        int span = (radius << 1) + 1;
        BoundingBox boundingBox = new BoundingBox();
        boundingBox.setOrigin(this.position.originX, this.position.originY);
        // Moves the corner of the square radius cells along moveBox direction 0 before the row
        // scan starts.
        for (int i = 0; i < radius; ++i) {
            GameScreen.moveBox(boundingBox, 0, 1);
        }
        GameScreen.scratchBox.copyOriginFrom(boundingBox);
        // Each row walks span cells in direction 3 from a copy of the row start. The row start
        // itself then moves in direction 5, and the cursor is reset to it.
        for (int j = 0; j < span; ++j) {
            for (int k = 0; k < span; ++k) {
                // An early return leaves the matching cell in scratchBox. A full miss leaves the
                // cell just past the end of the last row there.
                if (GameScreen.scratchBox.isAt(cellX, cellY)) {
                    return true;
                }
                GameScreen.moveBox(GameScreen.scratchBox, 3, 1);
            }
            GameScreen.moveBox(boundingBox, 5, 1);
            GameScreen.scratchBox.copyOriginFrom(boundingBox);
        }
        return false;
    }

    /**
     * True if moving step pixels along dir from the current bounds would land on the tile one step
     * from (cellX, cellY). Attaching is gated on this.
     */
    public boolean isAtTargetAfter(int cellX, int cellY, int dir, int step) {
        this.previewPosition(this.bounds.originX, this.bounds.originY, dir, step);
        // The preview cell must be copied out before moveTo overwrites the cursor with the cell
        // ahead of (cellX, cellY).
        int originX = GameScreen.scratchBox.originX;
        int originY = GameScreen.scratchBox.originY;
        this.moveTo(cellX, cellY, dir);
        int aheadX = GameScreen.scratchBox.originX;
        int aheadY = GameScreen.scratchBox.originY;
        return aheadX == originX && aheadY == originY;
    }

    public BoundingBox moveTo(int cellX, int cellY, int dir) {
        // Loads the cell and moves it one step, so the result is the neighbouring cell in the
        // direction dir maps to through toAnimIndex.
        GameScreen.scratchBox.setOrigin(cellX, cellY);
        GameScreen.moveBox(GameScreen.scratchBox, GameScreen.toAnimIndex(dir), 1);
        return GameScreen.scratchBox;
    }

    public BoundingBox previewPosition(int px, int py, int dir, int step) {
        // probeMove leaves a pixel point, and makePoint turns it into the cell that point falls
        // in.
        this.probeMove(px, py, dir, step);
        return this.makePoint(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY);
    }

    public BoundingBox probeMove(int px, int py, int dir, int step) {
        // Types 1 and 20 use shift 3, a (2, 1) pixel lead, and types 2, 3, 4 and 10 use shift 1,
        // an (8, 4) lead. Other types leave the cursor as the previous call left it.
        switch (this.type) {
            case 1:
            case 20: {
                this.computeMoveSet(px, py, dir, step, 3);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 10: {
                this.computeMoveSet(px, py, dir, step, 1);
                break;
            }
        }
        return GameScreen.scratchBox;
    }

    public int tileTypeAhead(int px, int py, int dir, int step) {
        // Saves this tile's pixel origin and the neighbouring cell before probeMove overwrites the
        // cursor.
        this.toPoint(this.position.originX, this.position.originY);
        int originX = GameScreen.scratchBox.originX;
        int originY = GameScreen.scratchBox.originY;
        this.moveTo(this.position.originX, this.position.originY, dir);
        int aheadX = GameScreen.scratchBox.originX;
        int aheadY = GameScreen.scratchBox.originY;
        this.probeMove(px, py, dir, step);
        // Measures the preview point against this tile's pixel origin. For dirs 0 and 2 an index
        // of 0, 2 or off-table counts as having crossed into the next tile; for dirs 1 and 3 an
        // index of 1, 3 or off-table does. Otherwise the actor's own tile type is reported.
        int tileIndexAt = this.tileIndexAt(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY, originX, originY);
        if (dir == 2 || dir == 0) {
            if (tileIndexAt < 0 || tileIndexAt == 2 || tileIndexAt == 0) {
                return AnimationPlayer.screen.tileTypeAt(aheadX, aheadY);
            }
        } else if (tileIndexAt < 0 || tileIndexAt == 1 || tileIndexAt == 3) {
            return AnimationPlayer.screen.tileTypeAt(aheadX, aheadY);
        }
        return AnimationPlayer.screen.tileTypeAt(this.position.originX, this.position.originY);
    }

    public int occupantAhead(int px, int py, int dir, int step, int layer) {
        this.toPoint(this.position.originX, this.position.originY);
        int originX = GameScreen.scratchBox.originX;
        int originY = GameScreen.scratchBox.originY;
        this.moveTo(this.position.originX, this.position.originY, dir);
        int aheadX = GameScreen.scratchBox.originX;
        int aheadY = GameScreen.scratchBox.originY;
        this.probeMove(px, py, dir, step);
        int tileIndexAt = this.tileIndexAt(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY, originX, originY);
        // A player whose preview point leaves the view bounds gets occupant 99, which canAdvance
        // treats as a wall.
        if (this.type == 1 && !AnimationPlayer.screen.inViewBounds(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY)) {
            return 99;
        }
        // Uses the same crossed-tile rule as tileTypeAhead, so occupant and tile type are read
        // from the same cell.
        if (dir == 2 || dir == 0) {
            if (tileIndexAt < 0 || tileIndexAt == 2 || tileIndexAt == 0) {
                return this.occupantIdAt(aheadX, aheadY, layer);
            }
        } else if (tileIndexAt < 0 || tileIndexAt == 1 || tileIndexAt == 3) {
            return this.occupantIdAt(aheadX, aheadY, layer);
        }
        return this.occupantIdAt(this.position.originX, this.position.originY, layer);
    }

    /**
     * This returns the occupant's spriteId from the given layer. 0 means the cell is empty in
     * that layer, and an unset spriteId is -1.
     */
    public int occupantIdAt(int cellX, int cellY, int layer) {
        // The layer lookup and the spriteId written by claimLane are separate, so a found actor
        // with spriteId −1 reports −1 rather than 0.
        Actor actor = AnimationPlayer.screen.actorAt(cellX, cellY, layer);
        if (actor != null) {
            return actor.spriteId;
        }
        return 0;
    }

    void computeMoveSet(int px, int py, int dir, int step, int shift) {
        // The cursor is first set to the directional lead point and then moved step pixels along
        // dir, so the preview sits ahead of the current bounds.
        this.computeTarget(px, py, dir, shift);
        GameScreen.moveBoxBy(GameScreen.scratchBox, dir, step);
    }

    /**
     * Sets the cursor off (px, py) by (16 >> shift, 8 >> shift): +x−y for 0, +x+y for 1, −x+y
     * for 2, −x−y for 3. Shift 3 gives (2, 1) and shift 1 gives (8, 4). Any other direction leaves
     * the cursor at (0, 0).
     */
    void computeTarget(int px, int py, int dir, int shift) {
        // Both coordinates stay 0 unless dir matches a case, which puts the cursor at the map
        // origin for an unknown direction.
        int cursorX = 0;
        int cursorY = 0;
        switch (dir) {
            case 0: {
                cursorX = px + (16 >> shift);
                cursorY = py - (8 >> shift);
                break;
            }
            case 1: {
                cursorX = px + (16 >> shift);
                cursorY = py + (8 >> shift);
                break;
            }
            case 2: {
                cursorX = px - (16 >> shift);
                cursorY = this.bounds.originY + (8 >> shift);
                break;
            }
            case 3: {
                cursorX = px - (16 >> shift);
                cursorY = py - (8 >> shift);
                break;
            }
        }
        GameScreen.scratchBox.setOrigin(cursorX, cursorY);
    }

    public void tick() throws Exception {
        // Draw coordinates are relative to cameraView.
        int drawX = this.bounds.originX - GameScreen.cameraView.originX;
        int drawY = this.bounds.originY - GameScreen.cameraView.originY;
        int anchor = this.bounds.anchor;
        if (this.visible) {
            switch (this.type) {
                case 1: {
                    if (this.stalled) {
                        // blink while stalled
                        if ((this.cooldown & 0x1) == 0x0) {
                            // cooldown counts down from 12 after a hit, so the player is drawn on
                            // every other tick and vanishes on the odd ones.
                            this.drawFrame(drawX, drawY, anchor);
                            break;
                        }
                        break;
                    }
                    this.drawFrame(drawX, drawY, anchor);
                    break;
                }
                case 10: {
                    // Draws four copies at the offsetX/offsetY points from index 3 down to 0, so
                    // the (0,0) copy is painted last and lies on top.
                    for (int i = 3; i >= 0; --i) {
                        this.drawFrame(drawX + Actor.offsetX[i], drawY + Actor.offsetY[i], anchor);
                    }
                    break;
                }
                case 14: {
                    this.drawFrame(drawX, drawY, anchor);
                    break;
                }
                default: {
                    // The marker goes down first so the sprite frame covers its upper part.
                    this.drawMarker(drawX, drawY, anchor);
                    this.drawFrame(drawX, drawY, anchor);
                    break;
                }
            }
        }
    }

    /**
     * Values of anchor ≤ 0 draw no ellipse. Size shrinks as the anchor grows: anchor 4
     * gives 12×8, 8 gives 6×4, and 16 gives 4×2 because of the floors. The ellipse is centred on
     * (centerX, centerY).
     */
    public void drawMarker(int centerX, int centerY, int anchor) {
        if (anchor <= 0) {
            return;
        }
        GameScreen.screenGraphics.setColor(4210752);
        // scale is anchor ÷ 4 with a floor of 1, so any anchor from 1 to 7 gives the full 12×8
        // size.
        int scale = Math.max(1, anchor >> 2);
        int arcWidth = Math.max(4, 12 / scale);
        int arcHeight = Math.max(2, 8 / scale);
        // Half the width and height are taken off so that the arc's box is centred on the given
        // point.
        GameScreen.screenGraphics.fillArc(centerX - (arcWidth >> 1), centerY - (arcHeight >> 1), arcWidth, arcHeight, 0, 360);
    }

    void update() {
        if (this.cooldown > 0) {
            // cooldown and delay each lose one per update and stop at 0.
            this.cooldown = Math.max(0, this.cooldown - 1);
        }
        if (this.delay > 0) {
            this.delay = Math.max(0, this.delay - 1);
        }
        switch (this.type) {
            case 1: {
                // Ends the blink period once the cooldown set after a hit has run out.
                if (this.cooldown == 0) {
                    this.stalled = false;
                }
                // Runs before the state checks below, so a state 5 it sets takes effect on this
                // same tick.
                this.checkTransitions();
                if (this.state == 5) {
                    // While in state 5 the player takes no input, and the transition call repeats
                    // on every update it stays there.
                    Actor.fallSpeed = 0;
                    GameScreen.startTransition(1, false, 2, 0);
                    break;
                }
                if (this.state == 3) {
                    // State 3 is entered with cooldown 12, so the transition starts 12 updates
                    // after the player runs out of energy.
                    if (this.cooldown == 0) {
                        GameScreen.startTransition(0, false, 2, 0);
                    }
                    break;
                }
                GameScreen.keyJustPressed(2048);
                switch (this.state) {
                    case 0:
                    case 1: {
                        // Keys are checked only while keyStates[0] is non-zero. Otherwise the
                        // player goes idle.
                        if (GameScreen.keyStates[0] != 0) {
                            if (GameScreen.keyJustPressed(262656)) {
                                this.setState(10);
                            } else if (AnimationPlayer.screen.keyHeld(4100)) {
                                // A direction that differs from facing only turns the player.
                                // Holding direction 1 while facing 0 turns on the first tick, and
                                // tryMove starts on the next.
                                if (this.facing != 0) {
                                    this.setFacingAndState(0, this.state);
                                } else {
                                    this.tryMove();
                                }
                            } else if (AnimationPlayer.screen.keyHeld(8224)) {
                                if (this.facing != 1) {
                                    this.setFacingAndState(1, this.state);
                                } else {
                                    this.tryMove();
                                }
                            } else if (AnimationPlayer.screen.keyHeld(16400)) {
                                if (this.facing != 2) {
                                    this.setFacingAndState(2, this.state);
                                } else {
                                    this.tryMove();
                                }
                            } else if (AnimationPlayer.screen.keyHeld(32770)) {
                                if (this.facing != 3) {
                                    this.setFacingAndState(3, this.state);
                                } else {
                                    this.tryMove();
                                }
                            } else {
                                this.setState(0);
                            }
                        } else {
                            this.setState(0);
                        }
                        if (this.finished) {
                            this.rewind();
                        }
                        // Checked after movement, so running out of energy while walking ends in
                        // state 3 with a 12-tick wait.
                        if (this.energy == 0) {
                            this.cooldown = 12;
                            this.setState(3);
                        }
                        break;
                    }
                    case 2: {
                        this.knockbackStep();
                        // Waits for both the knockback slide and the hit animation to end. A
                        // survivor blinks for 12 ticks, during which takeHit is ignored.
                        if (this.waitTimer == 0 && this.finished) {
                            if (this.energy > 0) {
                                this.setState(0);
                                this.stalled = true;
                                this.cooldown = 12;
                                break;
                            }
                            this.cooldown = 12;
                            this.setState(3);
                        }
                        break;
                    }
                    case 10: {
                        // A further press restarts the attack state. Type 20's update checks
                        // player.state == 10 on each tick to decide whether it is hit.
                        if (GameScreen.keyJustPressed(262656)) {
                            this.setState(10);
                            break;
                        }
                        if (this.finished) {
                            // When the attack ends, probeStep refreshes the tile and occupant
                            // fields for the cell ahead before the player returns to idle.
                            this.probeStep(this.bounds.originX, this.bounds.originY, this.facing, this.stepRate);
                            this.setState(0);
                        }
                        break;
                    }
                    case 12: {
                        if (AnimationPlayer.screen.isDirectionKey(this.facing)) {
                            // idleCount starts at 0 and a push fires once it exceeds 4, so the
                            // first push comes on the sixth straight tick of holding the
                            // direction.
                            if (this.idleCount > 4) {
                                this.pushBoundBlock(this.facing);
                                this.idleCount = 0;
                                break;
                            }
                            ++this.idleCount;
                            break;
                        }
                        // Letting go of the direction snaps the block back onto its cell and
                        // unbinds both sides.
                        if (this.parent != null) {
                            this.parent.resetToIdle();
                            this.unbind();
                        }
                        this.idleCount = 0;
                        this.setState(0);
                        break;
                    }
                    case 13: {
                        if (this.parent != null) {
                            // Parent state 0 means the last push has finished, so holding on
                            // pushes again after three ticks because of the >1 test. State 1 is a
                            // block still moving and is waited on. Any other state ends the bind.
                            if (this.parent.state == 0) {
                                if (AnimationPlayer.screen.isDirectionKey(this.facing)) {
                                    if (this.idleCount > 1) {
                                        this.pushBoundBlock(this.facing);
                                        this.idleCount = 0;
                                    } else {
                                        ++this.idleCount;
                                    }
                                } else {
                                    this.parent.resetToIdle();
                                    this.unbind();
                                    this.idleCount = 0;
                                    this.setState(0);
                                }
                            } else if (this.parent.state != 1) {
                                this.parent.resetToIdle();
                                this.unbind();
                                this.idleCount = 0;
                                this.setState(0);
                            }
                        } else {
                            this.idleCount = 0;
                            this.setState(0);
                        }
                        if (this.finished) {
                            this.rewind();
                        }
                        break;
                    }
                }
                // Runs after all state handling, so the camera follows the position reached on
                // this tick.
                if (this.followedByCamera && this.visible) {
                    AnimationPlayer.screen.centerCamera(this.bounds.originX, this.bounds.originY);
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                switch (this.state) {
                    // A pushed block moves only in state 1, which pushBoundBlock sets directly.
                    case 1: {
                        this.tryMove();
                        break;
                    }
                    case 2: {
                        // After its state-2 animation, a block drops to layer 0 through
                        // changePriority, which leaves its layer-1 cell free for canAdvance.
                        if (this.finished) {
                            this.setState(3);
                            this.changePriority(0);
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.state) {
                    case 0: {
                        // The switch counts as pressed while the player shares its cell or any
                        // actor occupies layer 1 there. setSwitch runs only after the press
                        // animation ends.
                        this.occupantId1 = this.occupantIdAt(this.position.originX, this.position.originY, 1);
                        if (!this.position.isSameOrigin(GameScreen.player.position) && this.occupantId1 == 0) {
                            break;
                        }
                        this.setState(2);
                        break;
                    }
                    case 2: {
                        if (this.finished) {
                            this.setState(3);
                            AnimationPlayer.screen.setSwitch(this.index, 1);
                        }
                        break;
                    }
                    case 3: {
                        this.occupantId1 = this.occupantIdAt(this.position.originX, this.position.originY, 1);
                        // Releases only when both the player and any layer-1 occupant have left,
                        // and then clears the switch.
                        if (!this.position.isSameOrigin(GameScreen.player.position) && this.occupantId1 == 0) {
                            this.setState(0);
                            AnimationPlayer.screen.setSwitch(this.index, 0);
                        }
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8: {
                switch (this.state) {
                    case 0: {
                        // lastStepX/lastStepY records the last plate counted, so standing still on
                        // a plate does not trigger it again on later ticks.
                        if (this.position.isSameOrigin(GameScreen.player.position) && !this.position.isAt(AnimationPlayer.screen.lastStepX, AnimationPlayer.screen.lastStepY)) {
                            this.setState(2);
                            AnimationPlayer.screen.lastStepX = this.position.originX;
                            AnimationPlayer.screen.lastStepY = this.position.originY;
                        }
                        break;
                    }
                    case 2: {
                        this.setState(3);
                        // Each of ids 6, 7 and 8 owns one residue of platesStepped % 3. Example:
                        // platesStepped 4 gives 1, which matches id 7. Out of turn, platesInOrder is cleared.
                        // The count advances after the test.
                        if (AnimationPlayer.screen.platesStepped % 3 != this.type - 6) {
                            AnimationPlayer.screen.platesInOrder = false;
                        }
                        ++AnimationPlayer.screen.platesStepped;
                        AnimationPlayer.screen.checkLevelEvents();
                        break;
                    }
                    case 3: {
                        // Stepping onto a plate that is already down breaks the order, unless it
                        // is the plate just recorded.
                        if (this.position.isSameOrigin(GameScreen.player.position) && !this.position.isAt(AnimationPlayer.screen.lastStepX, AnimationPlayer.screen.lastStepY)) {
                            AnimationPlayer.screen.platesInOrder = false;
                            AnimationPlayer.screen.lastStepX = this.position.originX;
                            AnimationPlayer.screen.lastStepY = this.position.originY;
                        }
                        break;
                    }
                    case 4: {
                        this.setState(0);
                        break;
                    }
                }
                break;
            }
            case 10: {
                // The player links to this platform while it touches any of the four probe points.
                // Otherwise the platform drops its partner, but the player's own partner field is
                // not cleared here.
                if (this.hasNeighborAt(GameScreen.player.bounds.originX, GameScreen.player.bounds.originY, this.bounds.originX, this.bounds.originY)) {
                    GameScreen.player.link(this);
                } else {
                    this.partner = null;
                }
                switch (this.state) {
                    case 0: {
                        // Waits out the cooldown, 12 ticks after a turn tile, before moving again.
                        if (this.cooldown == 0) {
                            this.setState(1);
                        }
                        break;
                    }
                    case 1: {
                        this.tryMove();
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (this.state) {
                    case 2: {
                        if (this.finished) {
                            this.setState(3);
                        }
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (this.state) {
                    case 2: {
                        if (this.finished) {
                            this.setState(3);
                        }
                        break;
                    }
                }
                break;
            }
            case 15: {
                switch (this.state) {
                    case 0: {
                        // The trigger fires only when the player is on it, it was not the last
                        // tile recorded and triggers are armed.
                        if (this.position.isSameOrigin(GameScreen.player.position)) {
                            if (!this.position.isAt(AnimationPlayer.screen.lastStepX, AnimationPlayer.screen.lastStepY) && AnimationPlayer.screen.triggersArmed) {
                                this.setState(2);
                                AnimationPlayer.screen.lastStepX = this.position.originX;
                                AnimationPlayer.screen.lastStepY = this.position.originY;
                            }
                            break;
                        }
                        // While the player is elsewhere, an empty layer 0 under the player re-arms
                        // triggers and records the player's tile as the last step.
                        GameScreen.player.scanPosition();
                        if (GameScreen.player.occupantId0 == 0) {
                            AnimationPlayer.screen.lastStepX = GameScreen.player.position.originX;
                            AnimationPlayer.screen.lastStepY = GameScreen.player.position.originY;
                            AnimationPlayer.screen.triggersArmed = true;
                        }
                        break;
                    }
                    case 2: {
                        this.setState(3);
                        AnimationPlayer.screen.checkLevelEvents();
                        break;
                    }
                    case 3: {
                        if (this.position.isSameOrigin(GameScreen.player.position) && !this.position.isAt(AnimationPlayer.screen.lastStepX, AnimationPlayer.screen.lastStepY)) {
                            AnimationPlayer.screen.disarmTriggers();
                            AnimationPlayer.screen.lastStepX = this.position.originX;
                            AnimationPlayer.screen.lastStepY = this.position.originY;
                        }
                        break;
                    }
                    case 4: {
                        this.setState(0);
                        break;
                    }
                }
                break;
            }
            case 20: {
                if (GameScreen.player.state == 10 && this.state != 2 && this.state != 3) {
                    // computeTarget with shift 1 puts the cursor 8 and 4 pixels ahead of the
                    // player in its facing. If this actor's bounds fall in the table around that
                    // point, it takes knockback 4 and the player's range as damage. Type 20 starts
                    // with 15 energy and the player's range is 15, so one hit brings it to 0.
                    GameScreen.player.computeTarget(GameScreen.player.bounds.originX, GameScreen.player.bounds.originY, GameScreen.player.facing, 1);
                    if (this.tileValueAt(this.bounds.originX, this.bounds.originY, GameScreen.scratchBox.originX, GameScreen.scratchBox.originY) >= 0) {
                        this.takeHit(GameScreen.player.facing, 4, GameScreen.player.range);
                    }
                }
                switch (this.state) {
                    case 0:
                    case 1: {
                        this.tryMove();
                        break;
                    }
                    case 2: {
                        this.knockbackStep();
                        // A survivor resets cooldown and resumes patrol. At 0 energy it enters
                        // state 3, where finishDying waits for the animation.
                        if (this.waitTimer == 0 && this.finished) {
                            if (this.energy > 0) {
                                this.cooldown = 0;
                                this.setState(0);
                            } else {
                                this.setState(3);
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.finishDying();
                        break;
                    }
                }
                break;
            }
            default: {
                if (this.finished) {
                    this.rewind();
                }
                break;
            }
        }
    }

    boolean canAdvance(int dir, int step) {
        boolean canMove = false;
        // Shift 2 halves the usual offsets to (4, 2) pixels. originX/originY is a nearer probe
        // point than the preview that probeStep leaves in the cursor.
        this.computeTarget(this.bounds.originX, this.bounds.originY, dir, 2);
        // These two values are read before probeStep runs, because probeStep overwrites the
        // cursor.
        int originX = GameScreen.scratchBox.originX;
        int originY = GameScreen.scratchBox.originY;
        // probeStep must finish with probeMove. The lines below read scratchBox as the
        // previewed pixel point of this step, so adding a cursor-moving call after it changes what
        // previewX/previewY mean.
        this.probeStep(this.bounds.originX, this.bounds.originY, dir, step);
        int previewX = GameScreen.scratchBox.originX;
        int previewY = GameScreen.scratchBox.originY;
        switch (this.type) {
            case 1: {
                switch (this.tileType) {
                    // 99 blocks every type. Any tileType other than 0, 98 or 99 also leaves
                    // canMove false.
                    case 99: {
                        canMove = false;
                        break;
                    }
                    case 0:
                    case 98: {
                        // 99 is what occupantAhead reports when the preview leaves the view, so
                        // the player cannot walk off screen.
                        if (this.occupantId1 == 99) {
                            canMove = false;
                            break;
                        }
                        if (this.occupantId1 == 0) {
                            canMove = true;
                            break;
                        }
                        // An occupant id with no matching actor, or an invisible one, does not
                        // block the player.
                        Actor actor = AnimationPlayer.screen.actorById(this.occupantId1);
                        if (actor != null && actor.visible) {
                            switch (actor.type) {
                                case 12: {
                                    // A type 12 blocks the player unless it is in state 3, the
                                    // state in which evaluateSurroundings loads a level through
                                    // it.
                                    if (actor.state == 3) {
                                        canMove = true;
                                        break;
                                    }
                                    canMove = false;
                                    break;
                                }
                                case 20: {
                                    // The player may pass a type 20 only if the preview point's
                                    // value against its table is below 4 and the nearer probe
                                    // point is off that table, at −1.
                                    canMove = (this.tileValueAt(previewX, previewY, actor.bounds.originX, actor.bounds.originY) < 4 && this.tileValueAt(originX, originY, actor.bounds.originX, actor.bounds.originY) < 0);
                                    break;
                                }
                                default: {
                                    canMove = false;
                                    break;
                                }
                            }
                            break;
                        }
                        canMove = true;
                        break;
                    }
                }
                break;
            }
            default: {
                switch (this.tileType) {
                    case 99: {
                        canMove = false;
                        break;
                    }
                    case 0:
                    case 98: {
                        boolean free = true;
                        // tileType 98 with layer 0 empty blocks everyone but the player.
                        if (this.occupantId0 == 0 && this.tileType == 98) {
                            free = false;
                        } else if (this.type >= 20) {
                            // A type 20 or above refuses any move whose preview reaches value 4 or
                            // more in the table around the player, or whose nearer probe touches
                            // it at all, and flags blocked.
                            if (this.tileValueAt(previewX, previewY, GameScreen.player.bounds.originX, GameScreen.player.bounds.originY) >= 4) {
                                this.blocked = true;
                                free = false;
                            } else if (this.tileValueAt(originX, originY, GameScreen.player.bounds.originX, GameScreen.player.bounds.originY) >= 0) {
                                this.blocked = true;
                                free = false;
                            }
                        }
                        // An occupant other than this actor blocks only if actorById finds it. A
                        // stale id is ignored.
                        if (free && this.occupantId1 != this.spriteId && this.occupantId1 != 0 && AnimationPlayer.screen.actorById(this.occupantId1) != null) {
                            free = false;
                        }
                        canMove = free;
                        break;
                    }
                }
                break;
            }
        }
        return canMove;
    }

    /**
     * Every tick, tileType, occupantId0 and occupantId1 are refreshed for the current tile.
     */
    void checkTransitions() {
        this.scanPosition();
        switch (this.type) {
            case 1: {
                // An empty layer 0 under the player resets the plate puzzle, arms triggers and
                // records the current tile.
                if (this.occupantId0 == 0) {
                    AnimationPlayer.screen.resetPlates();
                    AnimationPlayer.screen.resetPlateOrder();
                    AnimationPlayer.screen.triggersArmed = true;
                    AnimationPlayer.screen.lastStepX = GameScreen.player.position.originX;
                    AnimationPlayer.screen.lastStepY = GameScreen.player.position.originY;
                }
                // tileType 0 records the last tile, facing included, the player stood on with that
                // code.
                if (this.tileType == 0) {
                    GameScreen.safeX = this.position.originX;
                    GameScreen.safeY = this.position.originY;
                    GameScreen.safeFacing = this.facing;
                    break;
                }
                // An unlinked player on a 98 tile with layer 0 empty enters state 5, which
                // update turns into a transition.
                if (this.tileType == 98 && this.occupantId0 == 0 && !this.linked) {
                    this.setState(5);
                }
                break;
            }
            case 3: {
                // A type 3 block on a 98 tile with layer 0 empty enters state 2. Its update later
                // moves it to state 3 and layer 0.
                if (this.tileType == 98 && this.occupantId0 == 0) {
                    this.setState(2);
                    break;
                }
                break;
            }
        }
    }

    void knockbackStep() {
        // waitTimer drops before it is used as the step. From 4 the steps are 3, 2 and 1 pixels, 6
        // in all, and the fourth tick moves nothing.
        this.waitTimer = Math.max(0, this.waitTimer - 1);
        // A refused step is skipped but the timer still runs down, so knockback against a wall
        // just ends.
        if (this.waitTimer > 0 && this.canAdvance(this.pendingDir, this.waitTimer)) {
            this.performStep(this.pendingDir, this.waitTimer);
        }
    }

    void takeHit(int pendingDir, int waitTimer, int damage) {
        // A hit is ignored during knockback, in state 3 or while blinking.
        if (this.state == 2 || this.state == 3 || this.stalled) {
            return;
        }
        // Direction and timer are stored even in state 13, although only state 2 runs
        // knockbackStep.
        this.pendingDir = pendingDir;
        this.waitTimer = waitTimer;
        this.energy = Math.max(0, this.energy - damage);
        switch (this.state) {
            case 13: {
                // A player hit while pushing in state 13 gets no knockback. It blinks if it
                // survives, or goes to state 3.
                if (this.energy > 0) {
                    this.stalled = true;
                    this.cooldown = 12;
                    break;
                }
                this.setState(3);
                break;
            }
            default: {
                // Every other state gets knockback state 2. Example: a type 13 with range 10 takes
                // a player from 200 to 190 energy.
                this.setState(2);
                break;
            }
        }
    }

    /**
     * Acts only once the animation has finished. It holds the last frame, frees this actor's lane
     * cell and lowers enemyCount without going below 0.
     */
    void finishDying() {
        if (this.finished) {
            AnimationPlayer.screen.enemyCount = Math.max(0, AnimationPlayer.screen.enemyCount - 1);
            // State 19 has no branch in type 20's update, so this block runs only once per death.
            this.setState(19);
            this.releaseLane();
            AnimationPlayer.screen.checkLevelEvents();
        }
    }

    int facingFor(Actor actor) {
        int facing = this.facing;
        // Only outcodes 3, 6, 12 and 9 pick a direction. Any other outcode, such as a point inside
        // the box, keeps the current facing.
        switch (this.bounds.outcodeOf(actor.bounds.originX, actor.bounds.originY)) {
            case 3: {
                facing = 0;
                break;
            }
            case 6: {
                facing = 1;
                break;
            }
            case 12: {
                facing = 2;
                break;
            }
            case 9: {
                facing = 3;
                break;
            }
        }
        return facing;
    }

    void tryMove() {
        switch (this.type) {
            case 1: {
                // Enters the walking state only once, so the walking animation is not restarted on
                // every tick.
                if (this.state != 1) {
                    this.setState(1);
                }
                // Exits, doors and tutorial tiles are checked before canAdvance, so they can act
                // even when the step itself is refused.
                this.evaluateSurroundings(this.bounds.originX, this.bounds.originY, this.facing, this.stepRate);
                if (this.canAdvance(this.facing, this.stepRate)) {
                    this.performStep(this.facing, this.stepRate);
                    break;
                }
                // A refused step with a layer-1 occupant makes the player react to that occupant
                // by type.
                if (this.occupantId1 != 0) {
                    Actor actor = AnimationPlayer.screen.actorById(this.occupantId1);
                    if (actor != null) {
                        switch (actor.type) {
                            case 13: {
                                // Below level 17 a type 13 deals its range in damage. From level
                                // 17 on it deals 0 but still pushes the player back 3 ticks away
                                // from its facing.
                                if (GameScreen.currentLevel < 17) {
                                    this.takeHit(this.oppositeDir(this.facing), 3, actor.range);
                                    break;
                                }
                                this.takeHit(this.oppositeDir(this.facing), 3, 0);
                                break;
                            }
                            case 9: {
                                // Each type 9 item can be taken once. The flag in savedItemFlags
                                // and the item's state 3 keep it from being taken again.
                                if (!AnimationPlayer.screen.savedItemFlags[actor.index] && actor.state == 0) {
                                    AnimationPlayer.screen.savedItemFlags[actor.index] = true;
                                    actor.setState(3);
                                    AnimationPlayer.screen.showMessage(-1, GameScreen.getTextAlt(1) + actor.index + GameScreen.getTextAlt(2) + GameScreen.getTextAlt(3), true);
                                    break;
                                }
                                break;
                            }
                            case 2:
                            case 4: {
                                if (this.isAtTargetAfter(this.position.originX, this.position.originY, this.facing, this.stepRate)) {
                                    this.attachTo(actor);
                                    break;
                                }
                                this.setState(0);
                                break;
                            }
                            case 3: {
                                // A type 3 block can be grabbed only while it is in state 0.
                                switch (actor.state) {
                                    case 0: {
                                        if (this.isAtTargetAfter(this.position.originX, this.position.originY, this.facing, this.stepRate)) {
                                            this.attachTo(actor);
                                            break;
                                        }
                                        this.setState(0);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.canAdvance(this.facing, this.stepRate)) {
                    if (this.parent != null) {
                        // The held block drags the player, its parent, by the same step. Starting
                        // from 0 after resetToIdle, the rate goes 0, 1, 2, 3, and at 3 it exceeds
                        // the player's default 2, so the player lets go.
                        this.parent.performStep(this.facing, this.stepRate);
                        if (this.stepRate > this.parent.stepRate) {
                            GameScreen.player.unbind();
                            GameScreen.player.setState(0);
                        }
                        this.performStep(this.facing, this.stepRate);
                    } else {
                        this.performStep(this.facing, this.stepRate);
                    }
                    this.stepRate = Math.min(4, this.stepRate + 1);
                    break;
                }
                // When blocked, the block snaps to its cell, goes idle, frees the player and
                // rechecks the tile it stopped on.
                this.bounds.copyOriginFrom(this.toPoint(this.position.originX, this.position.originY));
                this.resetToIdle();
                GameScreen.player.unbind();
                GameScreen.player.setState(0);
                this.setState(0);
                this.checkTransitions();
                break;
            }
            case 3:
            case 4: {
                if (this.parent != null) {
                    // The rate rises by one per tick, capped at the parent's stepRate.
                    this.stepRate = Math.min(this.parent.stepRate, this.stepRate + 1);
                    if (GameScreen.overlapsOnSide(this.nextPosition.originX, this.nextPosition.originY, this.bounds.originX, this.bounds.originY, this.facing, this.stepRate)) {
                        // On arrival, both actors move by the vertical gap that remains, so the
                        // block lands on nextPosition instead of passing it.
                        int remaining = Math.abs(this.nextPosition.originY - this.bounds.originY);
                        this.parent.performStep(this.facing, remaining);
                        this.performStep(this.facing, remaining);
                        if (this.type == 3) {
                            this.setState(0);
                            this.checkTransitions();
                        } else if (this.type == 4) {
                            this.setState(7);
                        }
                    } else {
                        this.parent.performStep(this.facing, this.stepRate);
                        this.performStep(this.facing, this.stepRate);
                    }
                    break;
                }
                if (this.type == 3) {
                    this.setState(0);
                    this.checkTransitions();
                } else if (this.type == 4) {
                    this.setState(7);
                }
                break;
            }
            case 10: {
                // The platform carries its partner with stepPosition, which leaves the partner's
                // lane cell untouched, and only when the partner's own canAdvance allows the step.
                this.performStep(this.facing, this.stepRate);
                if (this.partner != null && this.partner.canAdvance(this.facing, this.stepRate)) {
                    this.partner.stepPosition(this.facing, this.stepRate);
                }
                if (GameScreen.overlapsOnSide(this.nextPosition.originX, this.nextPosition.originY, this.bounds.originX, this.bounds.originY, this.facing, this.stepRate)) {
                    int stateId = AnimationPlayer.screen.stateIdAt(this.position.originX, this.position.originY);
                    // On a tile of kind 4, the actor snaps to the tile, takes that tile's
                    // direction and waits 12 ticks in state 0 before update restarts it.
                    if (AnimationPlayer.screen.lowNibble(stateId) == 4) {
                        this.syncPosition(this.nextPosition.originX, this.nextPosition.originY);
                        this.facing = AnimationPlayer.screen.extractBits4(stateId);
                        this.cooldown = 12;
                        this.setState(0);
                    }
                    // After each arrival the target moves one cell on along facing, which may be
                    // the new direction from a kind-4 tile.
                    this.updateTarget(this.facing);
                }
                break;
            }
            case 20: {
                // Chases only when the player is within the 7×7 cell square and chasing is set,
                // moving 4 and 2 pixels per tick toward the player's pixel origin.
                if (this.canReachFrom(GameScreen.player, 3) && this.chasing) {
                    this.moveTowards(GameScreen.player.bounds.originX, GameScreen.player.bounds.originY, 4, 2);
                    if (this.tileValueAt(this.bounds.originX, this.bounds.originY, GameScreen.player.bounds.originX, GameScreen.player.bounds.originY) == 4) {
                        this.chasing = false;
                        GameScreen.player.takeHit(this.facingFor(GameScreen.player), 5, this.range);
                    }
                } else if (!this.moveTowards(this.nextPosition.originX, this.nextPosition.originY, 2, 1)) {
                    this.chasing = true;
                    this.facing = this.turnLeft(this.facing);
                    this.setState(1);
                    for (int i = 0; i < 3; ++i) {
                        GameScreen.moveBox(this.target, GameScreen.toAnimIndex(this.facing), 1);
                        this.setTargetPos(this.target.originX, this.target.originY);
                    }
                }
                // The anchor is 16 plus a random offset from randomSigned(3), so the marker size
                // drawn in tick varies from tick to tick.
                this.bounds.setAnchor(16 + GameScreen.randomSigned(3));
                break;
            }
        }
        if (this.finished) {
            this.rewind();
        }
    }

    boolean moveTowards(int px, int py, int stepX, int stepY) {
        boolean moved = false;
        // Each axis is clamped to px or py, so there is no overshoot. Example: x 10, px 13 and
        // stepX 4 give 13. The result is false only when both axes already match.
        if (this.bounds.originX < px) {
            this.bounds.originX = Math.min(px, this.bounds.originX + stepX);
            moved = true;
        } else if (this.bounds.originX > px) {
            this.bounds.originX = Math.max(px, this.bounds.originX - stepX);
            moved = true;
        }
        if (this.bounds.originY < py) {
            this.bounds.originY = Math.min(py, this.bounds.originY + stepY);
            moved = true;
        } else if (this.bounds.originY > py) {
            this.bounds.originY = Math.max(py, this.bounds.originY - stepY);
            moved = true;
        }
        // position is re-derived even when nothing moved, keeping it matched to bounds.
        this.position.copyOriginFrom(this.makePoint(this.bounds.originX, this.bounds.originY));
        return moved;
    }

    void evaluateSurroundings(int px, int py, int dir, int step) {
        this.previewPosition(px, py, dir, step);
        // The code comes from the previewed cell, so an exit acts before the player actually
        // enters it.
        this.tileCode = AnimationPlayer.screen.stateIdAt(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY);
        switch (AnimationPlayer.screen.lowNibble(this.tileCode)) {
            case 1: {
                int occupantId = this.occupantIdAt(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY, 1);
                Actor actor = AnimationPlayer.screen.actorById(occupantId);
                // The level and the exit x, y and facing are all unpacked from the one tile code.
                int level = AnimationPlayer.screen.decodeIndex(this.tileCode);
                int exitX = AnimationPlayer.screen.extractBits16(this.tileCode);
                int exitY = AnimationPlayer.screen.extractBits24(this.tileCode);
                int exitFacing = AnimationPlayer.screen.extractBits12(this.tileCode);
                // With no actor in layer 1, the exit loads at once.
                if (actor == null) {
                    AnimationPlayer.screen.loadLevel(level, exitX, exitY, exitFacing, 0);
                    break;
                }
                if (actor.type == 12) {
                    if (actor.state == 0) {
                        // A closed type 12 door with index below 4 opens if its item was saved and
                        // shows a message. Otherwise it shows a locked message, except on level
                        // 12. Index 4 or above shows message 4.
                        if (actor.index < 4) {
                            if (AnimationPlayer.screen.savedItemFlags[actor.index]) {
                                AnimationPlayer.screen.openDoor(actor);
                                AnimationPlayer.screen.showMessage(-1, GameScreen.getTextAlt(14) + actor.index + GameScreen.getTextAlt(2) + GameScreen.getTextAlt(3), true);
                                break;
                            }
                            if (GameScreen.currentLevel != 12) {
                                AnimationPlayer.screen.showMessage(-1, GameScreen.getTextAlt(0) + actor.index + GameScreen.getTextAlt(2) + GameScreen.getTextAlt(3), true);
                                break;
                            }
                            break;
                        } else {
                            AnimationPlayer.screen.showMessage(-1, GameScreen.getTextAlt(4), true);
                            break;
                        }
                    } else if (actor.state == 3) {
                        AnimationPlayer.screen.loadLevel(level, exitX, exitY, exitFacing, 0);
                        break;
                    }
                }
                break;
            }
            case 5: {
                int occupantId;
                // For dirs 1 and 2 the occupant is read from the player's own tile, for 0 and 3
                // from the previewed tile.
                if (dir == 2 || dir == 1) {
                    occupantId = this.occupantIdAt(this.position.originX, this.position.originY, 1);
                } else {
                    occupantId = this.occupantIdAt(GameScreen.scratchBox.originX, GameScreen.scratchBox.originY, 1);
                }
                Actor actor2 = AnimationPlayer.screen.actorById(occupantId);
                if (actor2 != null) {
                    if (actor2.type == 12 && actor2.state == 3) {
                        // Phases 1 and 2 each reload the level at its start for the next phase.
                        // Phase 3 loads level 18 there. Phase 4 starts the game at level 0.
                        switch (AnimationPlayer.screen.tutorialPhase) {
                            case 1:
                            case 2: {
                                ++AnimationPlayer.screen.tutorialPhase;
                                AnimationPlayer.screen.loadLevel(GameScreen.startLevel, GameScreen.spawnX, GameScreen.spawnY, GameScreen.spawnFacing, GameScreen.spawnState);
                                break;
                            }
                            case 3: {
                                ++AnimationPlayer.screen.tutorialPhase;
                                GameScreen.startLevel = 18;
                                AnimationPlayer.screen.loadLevel(GameScreen.startLevel, GameScreen.spawnX, GameScreen.spawnY, GameScreen.spawnFacing, GameScreen.spawnState);
                                break;
                            }
                            case 4: {
                                AnimationPlayer.screen.startLevelLoad(false);
                                break;
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
}
