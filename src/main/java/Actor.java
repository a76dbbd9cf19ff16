import javax.microedition.lcdui.Graphics;

/**
 * Every person, car and pickup in the world. Actors come from GameState.actorPool, live in the
 * doubly linked actorLists (0 pickups, 1 the player's side, 2 people, 3 cars) and in one draw
 * layer slot (attrs[9], attrs[10]). Positions and speeds are in 1/256 pixels; a tick is 125 ms.
 *
 * attrs: 0 kind (0 player on foot, 2 pickup, 3 player's car, 4 player in a special state, 5
 * parked car, 6 traffic car, 8 pedestrian, 10 placed pedestrian), 1 facing (0..15, 0 is +x, 4 is
 * -y), 2 AI mode (-1 none, 0 stand, 2 walk, 3 drive the road, 5 race, 9 attack, 12 flee), 3 weapon,
 * 4 area or spawn set of the path, 5 action (0 stand, 1 move, 2 hit, 3 shoot, 4 knocked down, 5
 * dead, 6 shoot from a car), 6 side, 7 path node, 8 item dropped on death (-1 none), 9 slot, 10
 * layer (-1 none), 11 door being driven to (bit 2 marks a way out), 12 pickup type, 13 frame
 * offset, 14 wanted animation, 15 animation set, 16 car type, 17 road heading.
 *
 * stats: 0 health, 1 full health (below 0: cannot be hurt), 2 and 3 box offset left and up from
 * (x, y), 4 height in the air (1/4 pixels), 5 arrow radius, 6 cash, 7 cruising speed.
 *
 * size: 0 and 1 box width and height, 2 length, 3 health bar height above (x, y).
 */
public final class Actor {

    /**
     * Rows per car type, filled by the loader: 0 acceleration, 1 braking, 2 top reverse speed,
     * 3 crash damage divisor, 4 width in pixels, 5 grip (256 keeps no slide), 6 top speed.
     * Speeds are per tick in 1/256 pixels.
     */
    static short[][] carTypes;
    /**
     * Row of carTypes for the car the player drives (the speed gauge reads it).
     */
    static int playerCarType;
    /**
     * Animation index per set, state and direction; a set starts at frameOffsets[set] and holds
     * 7 states of frameDirections[set] directions each. The last set is the one for cars.
     */
    static short[] frameTable;
    static short[] frameOffsets;
    static byte[] frameDirections;
    /**
     * A facing the camera uses instead of the focused actor's, with its look-ahead reversed; -1
     * when none.
     */
    static byte forcedDirection = -1;
    /**
     * World boxes (1/256 pixels) of the rear, middle and front thirds of the car prepare() was
     * last called for; GameState.collidesWithSprite tests them one by one.
     */
    static int[] partOffsetX = new int[3];
    static int[] partOffsetY = new int[3];
    static int[] partWidth = new int[3];
    static int[] partHeight = new int[3];
    /**
     * (dx, dy) pairs for the 16 facings, on the slopes 2, 1 and 1/2 that GameView.inDirection
     * uses.
     */
    static final byte[] directionOffsets = {
        2, 0, 2, -1, 1, -1, 1, -2, 0, -2, -1, -2, -1, -1, -2, -1,
        -2, 0, -2, 1, -1, 1, -1, 2, 0, 2, 1, 2, 1, 1, 2, 1
    };
    /**
     * Set once an actor has started a hit or a shot this frame, so only one starts per frame;
     * clearAttackRule frees it again.
     */
    private static boolean attacked;

    Actor next;
    Actor prev;
    int x;
    int y;
    int vx;
    int vy;
    int speed;
    int steering;
    int moveTimer;
    int[] size = new int[4];
    int flags;
    byte[] attrs = new byte[18];
    short[] stats = new short[8];
    int spawnId = -1;
    int charge;
    byte tag;
    SpritePlayer sprite = new SpritePlayer();
    /**
     * The actor that engage gave this one to attack or flee from.
     */
    private Actor target;

    Actor() {
        attrs[10] = -1;
    }

    /**
     * Sets the actor up from scratch and links it into its draw layer: pickups in layer 0,
     * everyone else in layer 1, sorted by y. px and py are pixels, speed is in 1/64 pixels per
     * tick (below 0: never moves) and length in pixels.
     */
    void setup(byte kind, int px, int py, Sprite sheet, int set, byte side, int mode, int health,
            int speed, int length, int tag) {
        if (attrs[9] != 0) {
            GameView.freeSlot(attrs[10], attrs[9]);
        }
        x = px << 8;
        y = py << 8;
        vx = 0;
        vy = 0;
        this.speed = 0;
        steering = 0;
        moveTimer = 0;
        charge = 0;
        spawnId = -1;
        this.tag = (byte) tag;
        target = null;
        sprite.setSheet(sheet);
        attrs[0] = kind;
        attrs[1] = 0;
        attrs[2] = (byte) mode;
        attrs[3] = 0;
        attrs[4] = -1;
        attrs[5] = 0;
        attrs[6] = side;
        attrs[7] = 0;
        attrs[8] = -1;
        attrs[11] = 0;
        attrs[12] = 0;
        attrs[13] = 0;
        attrs[15] = (byte) set;
        attrs[17] = 0;
        // attrs[16], the car type, is left as it is: spawnCar sets it before setup.
        stats[0] = (short) health;
        stats[1] = (short) health;
        stats[4] = 0;
        stats[6] = 0;
        stats[7] = (short) (speed > 0 ? speed << 2 : 0);
        // Cars (kinds 3, 5 and 6) are boxes of three parts along their facing.
        flags = kind == 3 || kind == 5 || kind == 6 ? 3 : 1;
        int extent = length << 8;
        size[0] = extent;
        size[1] = extent;
        size[2] = extent;
        if ((flags & 3) == 3) {
            // A car's box is a square of its width centred on (x, y), so that cars pass on their
            // lanes (its three parts along the length meet the map objects); a person stands at
            // the bottom centre of theirs.
            size[0] = carTypes[attrs[16]][4] << 8;
            size[1] = size[0];
            stats[2] = (short) (size[0] >> 1);
            stats[3] = (short) (size[0] >> 1);
            size[3] = extent >> 1;
            stats[5] = (short) ((length >> 1) * 100 >> 8);
        } else {
            stats[2] = (short) (extent >> 1);
            stats[3] = (short) extent;
            size[3] = extent;
            stats[5] = 0;
        }
        byte layer = (byte) (kind == 2 ? 0 : 1);
        attrs[9] = GameView.linkSlot(layer, this);
        attrs[10] = attrs[9] != 0 ? layer : -1;
        refresh();
    }

    /**
     * Setup for things that neither move nor get hurt, such as pickups.
     */
    void setupSimple(byte kind, int px, int py, Sprite sheet, int set, byte side, int mode) {
        setup(kind, px, py, sheet, set, side, mode, -1, -1, 16, -1);
    }

    /**
     * Gives the actor back to the pool: frees its draw slot and forgets its links.
     */
    void release() {
        GameView.freeSlot(attrs[10], attrs[9]);
        attrs[9] = 0;
        attrs[10] = -1;
        next = null;
        prev = null;
        target = null;
        flags = 0;
        spawnId = -1;
    }

    Sprite spriteSet() {
        return sprite.sheet;
    }

    /**
     * Starts the animations of this actor at the given frame, so that a crowd does not step in
     * time.
     */
    void setAnimOffset(int frame) {
        attrs[13] = (byte) frame;
        syncFrame();
    }

    /**
     * Puts the frame offset back after the sprite player changed to the wanted animation.
     */
    void syncFrame() {
        int frames = sprite.sheet.getGroupSize(sprite.animIndex);
        if (frames > 0) {
            sprite.frameIndex = (attrs[13] & 0xff) % frames;
        }
    }

    void setDirection(int dir) {
        attrs[1] = (byte) (dir & 15);
        refresh();
    }

    void setTimer(int ms) {
        moveTimer = ms;
    }

    void setHeight(int h) {
        stats[4] = (short) h;
    }

    /**
     * Stops all motion and shows the given action.
     */
    void stop(int action) {
        vx = 0;
        vy = 0;
        speed = 0;
        steering = 0;
        attrs[5] = (byte) action;
    }

    /**
     * Gives the actor a new AI mode toward another actor: 9 attacks it, 12 flees from it.
     */
    void engage(byte mode, Actor other) {
        attrs[2] = mode;
        target = other;
        // A flight lasts 3 s; an attack may strike at once.
        moveTimer = mode == 12 ? 3000 : 0;
    }

    /**
     * Binds a pedestrian to point index of spawn set: it walks on from there along the links of
     * the points.
     */
    void placeAt(int set, int index) {
        attrs[4] = (byte) set;
        attrs[7] = (byte) index;
    }

    /**
     * Puts a car on the way-in lane at door side of a road node.
     */
    void placeAtDoor(int area, int node, int side) {
        x = doorX((byte) area, node, side, 0);
        y = doorY((byte) area, node, side, 0);
        prepare();
    }

    /**
     * Makes the car drive to door side of the node next, coming in there.
     */
    void bindDoor(int area, int node, int side) {
        attrs[4] = (byte) area;
        attrs[7] = (byte) node;
        attrs[11] = (byte) side;
    }

    /**
     * Picks the animation for the current action and facing, and brings the collision shape up
     * to date.
     */
    void refresh() {
        if (attrs[0] == 2) {
            // A pickup shows its type.
            attrs[14] = attrs[12];
        } else {
            int set = attrs[15] >= 0 ? attrs[15] : frameOffsets.length - 1;
            int dirs = frameDirections[set];
            attrs[14] = (byte) frameTable[frameOffsets[set] + attrs[5] * dirs + (attrs[1] * dirs + 8 >> 4) % dirs];
        }
        prepare();
    }

    /**
     * Readies the collision shape at the current place: the sprite player is moved to the world
     * position in pixels (GameState.collidesWithSprite measures it there), and for a car the
     * boxes of its three parts are worked out.
     */
    void prepare() {
        sprite.x = x >> 8;
        sprite.y = y >> 8;
        if ((flags & 3) != 3) {
            return;
        }
        int angle = 256 - (attrs[1] << 4);
        int cos = GameState.cosine(angle);
        int sin = GameState.sine(angle);
        int third = size[2] / 3;
        int half = carTypes[attrs[16]][4] << 7;
        for (int part = 0; part < 3; part++) {
            // Part 0 is the rear, 1 the middle and 2 the front; each is a square of the car's
            // width, centred on its third of the length.
            int cx = x + (part - 1) * third * cos / 256;
            int cy = y + (part - 1) * third * sin / 256;
            partOffsetX[part] = cx - half;
            partOffsetY[part] = cy - half;
            partWidth[part] = half << 1;
            partHeight[part] = half << 1;
        }
    }

    /**
     * One tick of the actor: its control (the player's keys or its AI mode), its motion with
     * collisions, and its action and animation. GameView.updateAI runs it for every actor that
     * has a draw layer.
     */
    void tick() {
        if (moveTimer > 0) {
            moveTimer -= 125;
        }
        if (stats[4] > 0) {
            stats[4] = (short) (stats[4] * 3 >> 2);
        }
        if (attrs[0] == 2) {
            collect();
            return;
        }
        boolean vehicle = (flags & 3) == 3;
        if (stats[0] <= 0 && stats[1] >= 0) {
            // Dead: slide to a stop, and after 3 s the body may be removed.
            if (stats[1] > 0 && moveTimer <= 0) {
                stats[1] = 0;
            }
            attrs[5] = 5;
            vx -= vx >> 2;
            vy -= vy >> 2;
            speed = 0;
        } else if ((flags & 0x400) != 0 || stats[4] > 0) {
            // Knocked down or thrown up by a blast: no control until the slide ends.
            attrs[5] = (byte) (vehicle ? 0 : 4);
            vx -= vx >> 2;
            vy -= vy >> 2;
            speed = 0;
            if ((vx > 0 ? vx : -vx) + (vy > 0 ? vy : -vy) < 64 && stats[4] <= 0) {
                flags &= ~0x400;
                vx = 0;
                vy = 0;
            }
        } else {
            // A hit or a shot during the control shows instead of standing or moving.
            attrs[5] = 0;
            if (this == GameState.player && (attrs[0] == 0 || attrs[0] == 3 || attrs[0] == 4)) {
                if (vehicle) {
                    drive();
                } else {
                    walk();
                }
            } else {
                think(vehicle);
            }
            if (attrs[5] == 0 && speed != 0) {
                attrs[5] = 1;
            }
            int angle = 256 - (attrs[1] << 4);
            int wantX = speed * GameState.cosine(angle) >> 8;
            int wantY = speed * GameState.sine(angle) >> 8;
            if (vehicle) {
                // A car keeps part of its old motion by its grip, so it slides in turns.
                vx += (wantX - vx) * carTypes[attrs[16]][5] >> 8;
                vy += (wantY - vy) * carTypes[attrs[16]][5] >> 8;
            } else {
                vx = wantX;
                vy = wantY;
            }
        }
        if (vx != 0 || vy != 0) {
            move(vehicle);
        }
        refresh();
    }

    /**
     * The player on foot: 2/4/6/8 or the arrows walk, 1/3/7/9 walk diagonally, FIRE or 5 aims
     * while held and hits or shoots when pressed.
     */
    private void walk() {
        int keys = GameState.inputBits;
        int dx = ((keys & 0x2040) != 0 ? 1 : 0) - ((keys & 0x1010) != 0 ? 1 : 0);
        int dy = ((keys & 0x900) != 0 ? 1 : 0) - ((keys & 0x404) != 0 ? 1 : 0);
        if ((keys & 2) != 0) {
            dx = -1;
            dy = -1;
        } else if ((keys & 8) != 0) {
            dx = 1;
            dy = -1;
        } else if ((keys & 128) != 0) {
            dx = -1;
            dy = 1;
        } else if ((keys & 512) != 0) {
            dx = 1;
            dy = 1;
        }
        if (dx != 0 || dy != 0) {
            attrs[1] = (byte) dirTo(dx, dy);
            speed = stats[7];
        } else {
            speed = 0;
        }
        if (GameState.inLevel) {
            charge++;
        }
        // The actor in front is the one to trade with, or the one to aim at while FIRE is held.
        if ((keys & 0x4020) != 0) {
            flags |= 8;
            GameState.targetActor = GameView.chooseTarget(this, 0, 40000);
        } else {
            flags &= ~8;
            GameState.targetActor = GameView.chooseTarget(this, 0, 1024);
        }
        if ((GameState.actionInput & 0x4020) != 0) {
            speed = 0;
            Actor aimed = GameState.targetActor;
            if (attrs[3] > 0) {
                if (aimed != null) {
                    shootAt(aimed.originX(), aimed.originY());
                } else {
                    int angle = 256 - (attrs[1] << 4);
                    shootAt(x + GameState.cosine(angle) * 100, y - stats[3] / 2 + GameState.sine(angle) * 100);
                }
            } else if (aimed != null && aimed.distanceTo(this) < 576) {
                hit(aimed);
            }
        }
    }

    /**
     * The player's car. Control scheme 0: UP speeds up, DOWN brakes and then backs up, LEFT and
     * RIGHT steer. Scheme 1: the car turns toward the direction held and speeds up. FIRE shoots
     * at the nearest target.
     */
    private void drive() {
        short[] row = carTypes[attrs[16]];
        playerCarType = attrs[16];
        int keys = GameState.inputBits;
        boolean up = (keys & 0x404) != 0;
        boolean down = (keys & 0x900) != 0;
        steering = ((keys & 0x1010) != 0 ? 1 : 0) - ((keys & 0x2040) != 0 ? 1 : 0);
        if (GameState.controlScheme == 1) {
            int dx = ((keys & 0x2040) != 0 ? 1 : 0) - ((keys & 0x1010) != 0 ? 1 : 0);
            int dy = (down ? 1 : 0) - (up ? 1 : 0);
            up = dx != 0 || dy != 0;
            down = false;
            steering = up ? turnToward(dirTo(dx, dy)) : 0;
        }
        if (up) {
            speed += row[0];
            if (speed > row[6]) {
                speed = row[6];
            }
        } else if (down) {
            speed -= speed > 0 ? row[1] : row[0];
            if (speed < -row[2]) {
                speed = -row[2];
            }
        } else {
            speed -= speed >> 3;
            if ((speed > 0 ? speed : -speed) < 32) {
                speed = 0;
            }
        }
        // Backing up turns the car the other way.
        turn(speed < 0 ? -steering : steering);
        if ((GameState.inputBits & 0x4020) != 0) {
            flags |= 8;
            GameState.targetActor = GameView.chooseTarget(this, 0, 22500);
            if ((GameState.actionInput & 0x4020) != 0 && GameState.targetActor != null && attrs[3] > 0) {
                shootAt(GameState.targetActor.originX(), GameState.targetActor.originY());
            }
        } else {
            flags &= ~8;
        }
    }

    /**
     * Turns one facing step a tick in the given sense while moving.
     */
    private void turn(int sense) {
        if (speed != 0) {
            attrs[1] = (byte) (attrs[1] + sense & 15);
        }
    }

    /**
     * The sense (-1, 0 or 1) that turns the facing toward dir the short way.
     */
    private int turnToward(int dir) {
        int diff = (dir - attrs[1] + 8 & 15) - 8;
        return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    /**
     * The AI of everyone but the player, by attrs[2].
     */
    private void think(boolean vehicle) {
        int cruise = stats[7];
        // Police (not a parked police car) go for the player while wanted and near, and give up when
        // the level is cleared.
        if ((flags & 0x20) != 0 && attrs[0] != 5 && GameState.player != null) {
            if (GameState.wantedLevel > 0) {
                if (attrs[2] != 9 && distanceTo(GameState.player) < 25600) {
                    engage((byte) 9, GameState.player);
                }
            } else if (attrs[2] == 9) {
                attrs[2] = (byte) (vehicle ? 3 : 2);
                target = null;
            }
        }
        if ((attrs[2] == 9 || attrs[2] == 12) && (target == null || target.stats[0] <= 0 && target.stats[1] >= 0)) {
            attrs[2] = (byte) (vehicle ? 3 : 2);
            target = null;
        }
        switch (attrs[2]) {
            case 2:
                // A trader waits while the player faces them.
                if (GameState.targetActor == this) {
                    speed = 0;
                    return;
                }
                wander(cruise);
                return;
            case 3:
                followRoad(cruise);
                return;
            case 5:
                race();
                return;
            case 9:
                if (vehicle) {
                    steering = turnToward(dirTo(target.x - x, target.y - y));
                    speed = carTypes[attrs[16]][6] * 3 >> 2;
                    turn(steering);
                    return;
                }
                chase(cruise);
                return;
            case 12:
                if (vehicle) {
                    // A shaken driver speeds off down the road for a while.
                    followRoad(moveTimer > 0 ? cruise << 1 : cruise);
                    if (moveTimer <= 0) {
                        attrs[2] = 3;
                    }
                    return;
                }
                attrs[1] = (byte) dirTo(x - target.x, y - target.y);
                speed = cruise << 1;
                if (moveTimer <= 0) {
                    attrs[2] = 2;
                    target = null;
                }
                return;
            default:
                speed = 0;
                return;
        }
    }

    /**
     * Walks along the links of the spawn points, or about at random when not bound to one.
     */
    private void wander(int cruise) {
        if (attrs[4] >= 0) {
            // Points are relative to the area the pedestrian is in.
            int area = GameView.blockIndex(x, y);
            int tx = spawnX(attrs[4], attrs[7]) + (GameState.areaX[area] << 8);
            int ty = spawnY(attrs[4], attrs[7]) + (GameState.areaY[area] << 8);
            if (distanceSqTo(tx, ty) < 36) {
                short[] points = GameState.spawnPoints[attrs[4]];
                int first = GameState.random(0, 3);
                int link = -1;
                for (int i = 0; link < 0 && i < 3; i++) {
                    link = points[attrs[7] * 5 + 2 + (first + i) % 3];
                }
                if (link < 0) {
                    attrs[4] = -1;
                } else {
                    attrs[7] = (byte) link;
                }
            } else {
                attrs[1] = (byte) dirTo(tx - x, ty - y);
            }
            speed = cruise;
            return;
        }
        if (moveTimer <= 0) {
            // Every 1 to 4 s: a new one of the 8 main directions, or a rest one time in four.
            moveTimer = GameState.random(1000, 4000);
            attrs[1] = (byte) (GameState.random(0, 8) << 1);
            speed = GameState.random(0, 4) == 0 ? 0 : cruise;
        }
    }

    /**
     * Drives from door to door of the road nodes: in at door attrs[11], out at a door that the
     * node's exit bits open, then on to the node linked there.
     */
    private void followRoad(int cruise) {
        if (attrs[4] < 0) {
            speed = 0;
            return;
        }
        int side = attrs[11] & 3;
        int lane = attrs[11] >> 2 & 1;
        int tx = doorX(attrs[4], attrs[7], side, lane);
        int ty = doorY(attrs[4], attrs[7], side, lane);
        if (distanceSqTo(tx, ty) < 144) {
            if (lane == 0) {
                // In: pick a way out, not back the way it came unless there is no other.
                int exits = GameState.carSpawns[attrs[4]][attrs[7] * 7 + 2];
                int first = GameState.random(0, 4);
                int out = side;
                for (int i = 0; i < 4; i++) {
                    int candidate = first + i & 3;
                    if (candidate != side && (exits & 2 << (candidate << 1)) != 0) {
                        out = candidate;
                        break;
                    }
                }
                attrs[11] = (byte) (out | 4);
                attrs[17] = (byte) (out << 2);
            } else {
                short link = doorLink(attrs[4], attrs[7], side);
                if (link == -1) {
                    attrs[2] = -1;
                    speed = 0;
                    return;
                }
                attrs[4] = (byte) (link >>> 8);
                attrs[7] = (byte) (link & 0xff);
                attrs[11] = (byte) (side ^ 2);
            }
            return;
        }
        steerTo(tx, ty, cruise);
    }

    /**
     * Races along the current route: attrs[7] is the place of the next waypoint in it, and each
     * waypoint reached scores one for this racer.
     */
    private void race() {
        byte[] route = GameState.routes[GameState.routeIndex];
        if (attrs[7] + 1 >= route.length) {
            attrs[7] = 0;
        }
        int tx = nodeX(route[attrs[7] + 1], route[attrs[7]]);
        int ty = nodeY(route[attrs[7] + 1], route[attrs[7]]);
        if (distanceSqTo(tx, ty) < 2304) {
            attrs[7] += 2;
            for (int i = 0; i < GameState.racers.length; i++) {
                if (GameState.racers[i] == this) {
                    GameState.scores[i]++;
                }
            }
            return;
        }
        steerTo(tx, ty, carTypes[attrs[16]][6] * 9 / 10);
    }

    /**
     * Steers a car toward a point at the given speed, slowing in sharp turns and stopping behind
     * anyone on the line from its front to half a length ahead.
     */
    private void steerTo(int tx, int ty, int cruise) {
        int diff = (dirTo(tx - x, ty - y) - attrs[1] + 8 & 15) - 8;
        steering = diff > 0 ? 1 : diff < 0 ? -1 : 0;
        speed = diff > 2 || diff < -2 ? cruise >> 1 : cruise;
        int angle = 256 - (attrs[1] << 4);
        int frontX = x + GameState.cosine(angle) * (size[2] >> 9);
        int frontY = y + GameState.sine(angle) * (size[2] >> 9);
        int aheadX = x + GameState.cosine(angle) * (size[2] >> 8);
        int aheadY = y + GameState.sine(angle) * (size[2] >> 8);
        for (int list = 2; list <= 3; list++) {
            for (Actor other = GameState.actorLists[list]; other != null; other = other.next) {
                if (other != this && other.overlapsRect(frontX, frontY, aheadX, aheadY)) {
                    speed = 0;
                }
            }
        }
        if (GameState.player != this && GameState.player.overlapsRect(frontX, frontY, aheadX, aheadY)) {
            speed = 0;
        }
        turn(steering);
    }

    /**
     * Goes for the target on foot once it is within 160 pixels: hits it when next to it, shoots it
     * from up to 120 pixels with a weapon.
     */
    private void chase(int cruise) {
        int distance = target.distanceTo(this);
        if (distance > 25600) {
            wander(cruise);
            return;
        }
        attrs[1] = (byte) dirTo(target.x - x, target.y - y);
        speed = distance > 400 ? cruise << 1 : 0;
        if (moveTimer > 0 || attacked) {
            return;
        }
        if (attrs[3] > 0 && distance < 14400) {
            shootAt(target.originX(), target.originY());
            moveTimer = 1000;
        } else if (distance <= 400) {
            hit(target);
            moveTimer = 750;
        }
    }

    /**
     * A blow with the fists: hurt kind 1, 4 points.
     */
    private void hit(Actor victim) {
        attacked = true;
        attrs[5] = 2;
        victim.hurt(1 | 4 << 8, this);
    }

    /**
     * Fires the current weapon toward a point, about 200 pixels a second. The player uses up a
     * round, and a clip (the high 16 bits of weaponAmmo) once the rounds are gone; weapon 1 has
     * clips without end (the HUD shows "#" for them).
     */
    private void shootAt(int tx, int ty) {
        if (this == GameState.player) {
            int[] ammo = GameState.weaponAmmo[GameState.faction];
            if ((ammo[attrs[3]] & 0xffff) == 0) {
                if (attrs[3] != 1) {
                    if (ammo[attrs[3]] >>> 16 == 0) {
                        return;
                    }
                    ammo[attrs[3]] -= 65536;
                }
                ammo[attrs[3]] += GameState.ammoPacks[attrs[3]];
            }
            ammo[attrs[3]]--;
        }
        attacked = true;
        attrs[5] = (byte) ((flags & 3) == 3 ? 6 : 3);
        int angle = 256 - (dirTo(tx - originX(), ty - originY()) << 4);
        GameView.addProjectile(originX(), originY(), GameState.cosine(angle) / 5, GameState.sine(angle) / 5, this);
    }

    /**
     * A pickup the player touches flies to the HUD (GameState paints it and then collects it)
     * and is removed.
     */
    private void collect() {
        Actor player = GameState.player;
        if (player == null || GameState.flyingItemFrame != -1 || (player.flags & 0x100) != 0 || !overlaps(player)) {
            return;
        }
        GameState.flyingItemFrame = attrs[12];
        GameState.flyingItemValue = stats[6];
        GameState.flyingItemX = (x >> 8) + GameState.viewOffsetX;
        GameState.flyingItemY = (y >> 8) + GameState.viewOffsetY;
        GameState.flyingItemSpeedX = (GameState.flyingItemX > 215 ? GameState.flyingItemX - 215 : 215 - GameState.flyingItemX) / 6 + 1;
        GameState.flyingItemSpeedY = (GameState.flyingItemY > 305 ? GameState.flyingItemY - 305 : 305 - GameState.flyingItemY) / 6 + 1;
        GameView.removeActor(0, this);
    }

    /**
     * Moves by (vx, vy). A wall or another car stops the move; a car that hits one bounces back
     * and takes damage by its speed, and one that runs into people knocks them over.
     */
    private void move(boolean vehicle) {
        x += vx;
        y += vy;
        if (vehicle && speed != 0) {
            hitsList(GameState.actorLists[2], true, true);
        }
        if (!blocked(true)) {
            return;
        }
        x -= vx;
        y -= vy;
        if (vehicle) {
            int absSpeed = speed > 0 ? speed : -speed;
            if (absSpeed > 512 && stats[1] > 0) {
                hurt(3 | (absSpeed / carTypes[attrs[16]][3] & 0xff) << 8, null);
            }
            speed = -speed >> 2;
        } else if (attrs[2] == 2) {
            // A walker turns somewhere else, off its points.
            attrs[4] = -1;
            moveTimer = 0;
        }
        vx = 0;
        vy = 0;
        prepare();
    }

    /**
     * Is the actor at its current place outside the world, in a map object or, when asked and it
     * is a car, in another car?
     */
    boolean blocked(boolean withCars) {
        // The world is 4096 x 2560 pixels.
        if (x < 0 || y < 0 || x >= 0x100000 || y >= 0xa0000) {
            return true;
        }
        prepare();
        if (GameState.collidesWithSprite(this)) {
            return true;
        }
        return withCars && (flags & 3) == 3 && hitsList(GameState.actorLists[3], true, false);
    }

    /**
     * Does the actor overlap one in the list that starts at first (and the player when
     * withPlayer is set)? With knock set, the people it overlaps are run over.
     */
    boolean hitsList(Actor first, boolean withPlayer, boolean knock) {
        boolean hit = false;
        for (Actor other = first; other != null; other = other.next) {
            if (other != this && other != GameState.player && overlaps(other)) {
                hit = true;
                if (knock) {
                    runOver(other);
                }
            }
        }
        Actor player = GameState.player;
        if (withPlayer && player != null && player != this && (player.flags & 0x100) == 0 && overlaps(player)) {
            hit = true;
            if (knock && (player.flags & 3) != 3) {
                runOver(player);
            }
        }
        return hit;
    }

    private void runOver(Actor victim) {
        if ((victim.flags & 0x400) != 0 || (victim.flags & 3) == 3) {
            return;
        }
        victim.flags |= 0x400;
        victim.vx += vx;
        victim.vy += vy;
        int absSpeed = speed > 0 ? speed : -speed;
        victim.hurt(2 | (absSpeed >> 6 & 0xff) << 8, this);
    }

    /**
     * Takes damage: the low byte is the kind of hurt (1 blow, 2 run over, 3 crash, 6 shot, 9
     * blast), bits 8 to 15 the amount. The player's health is kept in GameState.heroHealth.
     * Hurting police, or killing anyone, raises the wanted level when the player did it.
     */
    void hurt(int hurt, Actor source) {
        if (stats[1] < 0 || stats[0] <= 0) {
            return;
        }
        stats[0] -= hurt >> 8 & 0xff;
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        if (this == GameState.player) {
            GameState.lastHitTime = GameState.currentTime;
            GameState.heroHealth = stats[0];
        } else if (source == GameState.player && source != null
                && ((flags & 0x20) != 0 || stats[0] == 0) && GameState.wantedLevel < 5) {
            GameState.wantedLevel++;
        }
        if (stats[0] > 0) {
            // People fight back when armed or police, and run off otherwise.
            if (source != null && this != GameState.player && (flags & 3) != 3) {
                engage((byte) (attrs[3] > 0 || (flags & 0x20) != 0 ? 9 : 12), source);
            }
            return;
        }
        stop(5);
        moveTimer = 3000;
        if ((flags & 0x800) != 0) {
            flags |= 0x1000;
        }
        if ((flags & 3) == 3) {
            // A wrecked car can no longer be taken, and it blows up.
            flags |= 4;
            GameView.addEffect(originX(), originY(), 0);
            GameView.applyForce(x, y, 60, 16384, source);
        } else if (attrs[8] >= 0) {
            Actor item = GameView.spawnActor(0);
            if (item != null) {
                item.setupSimple((byte) 2, x >> 8, y >> 8, GameState.sprites[11], 0, (byte) 0, 0);
                item.attrs[12] = attrs[8];
                item.stats[6] = stats[6];
                item.refresh();
            }
        }
    }

    /**
     * Centre of the actor's box.
     */
    int originX() {
        return x - stats[2] + (size[0] >> 1);
    }

    int originY() {
        return y - stats[3] + (size[1] >> 1);
    }

    /**
     * Facing rounded to the nearest of the four main directions (0 +x, 1 up, 2 -x, 3 down).
     */
    int dirIndex() {
        return (attrs[1] + 2 & 15) >> 2;
    }

    /**
     * Squared distance in whole pixels.
     */
    int distanceTo(Actor a) {
        return distanceSqTo(a.x, a.y);
    }

    int distanceSqTo(int px, int py) {
        int dx = px - x >> 8;
        int dy = py - y >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Draw order in a layer: whoever stands higher on the screen is drawn first.
     */
    boolean isBefore(Actor a) {
        return y < a.y;
    }

    boolean overlaps(Actor a) {
        return a.overlapsRect(x - stats[2], y - stats[3], x - stats[2] + size[0], y - stats[3] + size[1]);
    }

    /**
     * Does the box meet the rectangle between two corners, in any order (1/256 pixels)?
     */
    boolean overlapsRect(int x1, int y1, int x2, int y2) {
        int left = x - stats[2];
        int top = y - stats[3];
        return (x1 < x2 ? x1 : x2) < left + size[0] && (x1 < x2 ? x2 : x1) > left
                && (y1 < y2 ? y1 : y2) < top + size[1] && (y1 < y2 ? y2 : y1) > top;
    }

    /**
     * Does the actor (each part of a car) meet the rectangle left, top, right, bottom in pixels?
     */
    boolean hitsRect(int x1, int y1, int x2, int y2) {
        if ((flags & 3) == 3) {
            for (int part = 0; part < 3; part++) {
                int px = partOffsetX[part] >> 8;
                int py = partOffsetY[part] >> 8;
                if (px < x2 && x1 < px + (partWidth[part] >> 8) && py < y2 && y1 < py + (partHeight[part] >> 8)) {
                    return true;
                }
            }
            return false;
        }
        int left = x - stats[2] >> 8;
        int top = y - stats[3] >> 8;
        return left < x2 && x1 < left + (size[0] >> 8) && top < y2 && y1 < top + (size[1] >> 8);
    }

    boolean hitsBounds(int[] bounds) {
        return hitsRect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Do the rectangle left, top, right, bottom in bounds and the one given meet?
     */
    static boolean intersects(int[] bounds, int x1, int y1, int x2, int y2) {
        return bounds[0] < x2 && x1 < bounds[2] && bounds[1] < y2 && y1 < bounds[3];
    }

    static boolean intersectsBounds(int[] a, int[] b) {
        return intersects(a, b[0], b[1], b[2], b[3]);
    }

    static void clearAttackRule() {
        attacked = false;
    }

    /**
     * Goods the player carries (the amounts in the buy buffer).
     */
    int cargoCount() {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            count += GameState.buyBuffer[(i << 1) + 1];
        }
        return count;
    }

    /**
     * Draws the actor at its place on the screen, lifted by its height; advance steps the
     * animation on.
     */
    void draw(boolean advance) {
        if (sprite.animIndex != attrs[14]) {
            sprite.setAnimation(attrs[14]);
            syncFrame();
        }
        sprite.x = (x >> 8) + GameState.viewOffsetX;
        sprite.y = (y >> 8) - (stats[4] >> 2) + GameState.viewOffsetY;
        sprite.paint(GameState.screenGraphics);
        if (advance) {
            sprite.nextFrame();
        }
    }

    /**
     * Draws the actor and steps its animation, except that a dead one keeps its last frame.
     */
    void render() {
        draw(!(stats[0] <= 0 && stats[1] >= 0 && sprite.isFinished()));
    }

    void drawStill() {
        draw(false);
    }

    /**
     * Health bar above the actor, height pixels high; it opens over the first 8 ticks of timer. A
     * colour of -1 shades it from green to red by health, any other colour fills it.
     */
    void drawBar(int color, int height, int timer) {
        Graphics g = GameState.screenGraphics;
        int width = 24 * (timer < 8 ? timer : 8) >> 3;
        int left = (x >> 8) + GameState.viewOffsetX - 12;
        int top = (y - stats[3] >> 8) + GameState.viewOffsetY - height - 2;
        int fill = stats[1] > 0 ? width * stats[0] / stats[1] : width;
        g.setColor(0);
        g.fillRect(left - 1, top - 1, width + 2, height + 2);
        if (color == -1) {
            int green = stats[1] > 0 ? stats[0] * 255 / stats[1] : 255;
            g.setColor(255 - green, green, 0);
        } else {
            g.setColor(color);
        }
        g.fillRect(left, top, fill, height);
    }

    /**
     * A white ring around the actor that grows and shrinks with the tick.
     */
    void pulse() {
        int radius = (size[0] >> 9) + (int) (GameState.animTick % 6L);
        int cx = (originX() >> 8) + GameState.viewOffsetX;
        int cy = (originY() >> 8) + GameState.viewOffsetY;
        GameState.screenGraphics.setColor(0xffffff);
        GameState.screenGraphics.drawArc(cx - radius, cy - radius, radius << 1, radius << 1, 0, 360);
    }

    /**
     * The facing (0..15) closest to the vector (dx, dy).
     */
    private static int dirTo(int dx, int dy) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int d = 0; d < 16; d++) {
            int dot = dx * GameState.cosine(256 - (d << 4)) + dy * GameState.sine(256 - (d << 4));
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /**
     * Point index of a spawn set (5 shorts a point: x, y and three linked points), relative to
     * its area, in 1/256 pixels.
     */
    static int spawnX(int set, int index) {
        return GameState.spawnPoints[set][index * 5] << 8;
    }

    static int spawnY(int set, int index) {
        return GameState.spawnPoints[set][index * 5 + 1] << 8;
    }

    /**
     * Road node of an area (7 shorts a node: x, y relative to the area, exit bits, and the link
     * of each door as area << 8 | node or -1), in world 1/256 pixels.
     */
    static int nodeX(int area, int node) {
        return GameState.areaX[area] + GameState.carSpawns[area][node * 7] << 8;
    }

    static int nodeY(int area, int node) {
        return GameState.areaY[area] + GameState.carSpawns[area][node * 7 + 1] << 8;
    }

    static short doorLink(int area, int node, int side) {
        return GameState.carSpawns[area][node * 7 + 3 + side];
    }

    /**
     * Door side (0 +x, 1 up, 2 -x, 3 down) of a node, 24 pixels out from its centre, on lane 0
     * (the way in) or lane 1 (the way out), 16 pixels to the right of the way of travel, so that
     * cars pass each other.
     */
    static int doorX(int area, int node, int side, int lane) {
        int right = ((side ^ 2) << 2) - 4 & 15;
        return nodeX(area, node) + (directionOffsets[side << 3] * 12
                + directionOffsets[right << 1] * (lane == 0 ? 8 : -8) << 8);
    }

    static int doorY(int area, int node, int side, int lane) {
        int right = ((side ^ 2) << 2) - 4 & 15;
        return nodeY(area, node) + (directionOffsets[(side << 3) + 1] * 12
                + directionOffsets[(right << 1) + 1] * (lane == 0 ? 8 : -8) << 8);
    }
}
