import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no fields; every method is static and works on the state held in GameState.
 */
public final class GameView {

    /**
     * Prepares the scrolling credits: loads the text resource, lays out the
     * line offsets and resets the scroller state.
     */
    static void loadCredits() {
        // These three calls run before the layout loop; text table 1, passed to loadStrings here,
        // is the same table that getText(1, i) reads in this loop, in drawCredits and for op-10
        // messages in advanceScript.
        GameState.loadResource("/o");
        GameState.loadStrings(1, GameState.takeChunk(38), null);
        GameState.clearCache();
        // lineCount is fixed at 174 and the offsets array is sized to match. Every entry starts at
        // -1, and drawCredits skips any line whose offset is negative, so lines that get no offset
        // below are never drawn.
        GameState.lineCount = 174;
        GameState.lineOffsets = new int[174];

        // last is the running content y in pixels. A line starting with '-' only adds an 8-pixel
        // gap and keeps offset -1; any other kept line is placed at last and advances it by 20.
        // Example: lines "A", "-", "B" get offsets 0 and 28, leaving last at 48.
        int last = 0;
        for (int i = 0; i < GameState.lineCount; i++) {
            GameState.lineOffsets[i] = -1;
            String line;
            // A line equal to "" or starting with '*' keeps offset -1 and adds no height at all.
            if ((line = GameState.getText(1, i)) != "" && line.charAt(0) != '*') {
                if (line.charAt(0) == '-') {
                    last += 8;
                } else {
                    GameState.lineOffsets[i] = last;
                    last += 20;
                }
            }
        }

        // The scroll range is the content height plus 160 pixels, rounded down to a multiple of
        // the 22-pixel row height, so drawCredits wraps back to the top only after the last line
        // has moved on. Example: last = 510 gives 670 / 22 * 22 = 660.
        GameState.scrollLimit = (last + 160) / 22 * 22;
        // With scrollPos 0, lastRow -1 and bufferRow 0, the first drawCredits call treats row 0 as
        // new, increments bufferRow to 1 and renders row 0 into the ring slot at y 0.
        GameState.scrollPos = 0;
        GameState.lastRow = -1;
        GameState.bufferRow = 0;
        // scrollSpeed is in 1/256 pixel per call, since drawCredits adds scrollSpeed >> 8 to
        // scrollPos; 512 moves the text 2 pixels each call.
        GameState.scrollSpeed = 512;

        // drawState -1 differs from 0, so the next drawCredits call clears the whole screen and
        // draws the soft keys once. drawGraphics, which drawCredits renders the rows into, is
        // wiped black so every ring slot starts empty.
        GameState.setState(9);
        GameState.drawState = -1;
        GameState.pendingState = -1;
        GameState.drawGraphics.setClip(0, 0, 240, 320);
        GameState.drawGraphics.setColor(0);
        GameState.drawGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the scrolling credits. The scroll speed follows the held keys;
     * each new text row is rendered into a 12-row ring buffer image which is
     * then blitted in two parts.
     */
    static void drawCredits(Graphics g) {
        // drawState is set to 0 after the first call, so the full clear and the soft keys are
        // drawn only once; later calls touch only the scrolling window and the top strip.
        if (GameState.drawState != 0) {
            GameState.drawState = 0;
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            // drawSoftKeys skips a side whose text id is 7, so exactly one label is drawn: text 48
            // on the left when showTitle is set, text 46 on the right otherwise.
            if (GameState.showTitle) {
                drawSoftKeys(g, 7, 48);
            } else {
                drawSoftKeys(g, 46, 7);
            }
        }

        // target is the wanted speed in 1/256 pixel: 512 by default, 2048 while an input bit in
        // 0x900 is set, and halved while a bit in 0x404 is set. Both can apply together, giving
        // 1024.
        int target = 512;

        if ((GameState.inputBits & 0x900) != 0) {
            target = 2048;
        }
        if ((GameState.inputBits & 0x404) != 0) {
            target >>= 1;
        }

        // Shifts bind looser than +, so this is (3 * speed + target) / 4, closing a quarter of the
        // gap each call. Example: speed 512 toward 2048 goes 896, 1184, 1400 on successive calls.
        GameState.scrollSpeed = 3 * GameState.scrollSpeed + target >> 2;

        int delta = GameState.scrollSpeed - target;
        // The snap is needed because the integer ease can stop short of the target: speed 2045
        // toward 2048 gives (6135 + 2048) >> 2 = 2045 on every call without it.
        if ((delta > 0 ? delta : -delta) < 4) {
            GameState.scrollSpeed = target;
        }
        // Only whole pixels are added and the fraction is dropped; a speed of 384 moves one pixel
        // per call.
        GameState.scrollPos += GameState.scrollSpeed >> 8;

        // At the end of the range the scroll wraps to 0, and lastRow -1 makes the row at the new
        // position count as new so it is rendered immediately.
        if (GameState.scrollPos >= GameState.scrollLimit) {
            GameState.lastRow = -1;
            GameState.scrollPos = 0;
        }
        // scrollRow is the 22-pixel content row at the top of the window and fineOfs the pixel
        // offset inside it, 0 to 21. Example: scrollPos 50 gives row 2 and offset 6.
        int scrollRow = GameState.scrollPos / 22;
        int fineOfs = GameState.scrollPos % 22;

        // When the scroll passes a new line, clear the oldest row of the
        // 12-slot buffer and render the incoming line into it.
        if (scrollRow != GameState.lastRow) {
            GameState.lastRow = scrollRow;
            // bufferRow runs 1, 2, ... 11, 0 and then repeats. After the increment it names the
            // slot after the one being filled, which is also the oldest slot and the one the blit
            // below starts from.
            if (++GameState.bufferRow == 12) {
                GameState.bufferRow = 0;
            }

            // The slot being filled is bufferRow - 1; when bufferRow has just wrapped to 0 this is
            // -22, corrected to 242, the last of the 12 slots in the 264-pixel ring.
            int slotY = (GameState.bufferRow - 1) * 22;
            if (slotY < 0) {
                slotY += 264;
            }
            // The clip and the black fill cover only this 22-pixel slot, so the eleven other rows
            // already in the ring are kept.
            GameState.drawGraphics.setClip(0, slotY, 240, 22);
            GameState.drawGraphics.setColor(0xff000000);
            GameState.drawGraphics.fillRect(0, slotY, 240, 22);
            // lineStart is the content y of the incoming row. Lines that overlap [lineStart - 20,
            // lineStart + 22] are drawn, shifted into the slot at slotY.
            int lineStart = scrollRow * 22;
            // Offsets were assigned in increasing order of i by loadCredits, so once a line starts
            // below lineStart + 22 no later line can reach the slot and the loop breaks instead of
            // scanning to the end.
            for (int i = 0; i < GameState.lineCount; i++) {
                int lineY;
                if ((lineY = GameState.lineOffsets[i]) < 0) {
                    continue;
                }
                // Lines are 20 pixels tall, so one ending above the slot top is skipped. A line
                // straddling two rows is drawn into both slots, each copy cut by that slot's clip.
                if (lineY + 20 < lineStart) {
                    continue;
                }
                if (lineY > lineStart + 22) {
                    break;
                }
                // setGraphics points the font's drawing at drawGraphics for this line, and the
                // restoreGraphics call after the draw undoes it; the two calls stay paired for
                // every line drawn.
                GameState.menuFont.setPalette(0);
                Sprite.setGraphics(GameState.drawGraphics);
                // Only line 2 gets the version appended.
                if (i == 2) {
                    String line = GameState.getText(1, i) + GameState.appVersion;
                    // The y position is slotY plus the line's offset from the slot's content top;
                    // it may fall above the slot or below its 22 pixels, and the clip set earlier
                    // cuts off whatever lies outside.
                    GameState.menuFont.drawText(line, 120, slotY + lineY - lineStart, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameState.menuFont.drawText(GameState.getText(1, i), 120, slotY
                            + lineY - lineStart, Graphics.TOP | Graphics.HCENTER);
                }
                Sprite.restoreGraphics();
            }
        }

        // oldestY is the ring y of the oldest slot, which holds the topmost visible row. The
        // 264-pixel ring is copied into the 242-pixel window at screen y 39 in two parts: from
        // oldestY + fineOfs down to the end of the ring, then from ring y 0 for the remainder.
        int oldestY = GameState.bufferRow * 22;
        // Example: bufferRow 5 and fineOfs 6 give oldestY 110 and firstHeight 264 - 110 - 6 = 148,
        // so screen rows 39 to 186 come from ring rows 116 to 263 and the remaining 94 screen rows
        // from ring rows 0 to 93.
        int firstHeight = 264 - oldestY - fineOfs;
        if (firstHeight > 0) {
            // The cap applies when oldestY + fineOfs is under 22; the first part alone then fills
            // the whole window.
            if (firstHeight > 242) {
                firstHeight = 242;
            }
            g.setClip(0, 39, 240, firstHeight);
            g.drawImage(GameState.backBuffer, 0, 39 - fineOfs - oldestY, Graphics.TOP | Graphics.LEFT);
        }

        // When the first part filled all 242 rows, the wrapped part has no height and is skipped.
        if (firstHeight < 242) {
            g.setClip(0, 39 + firstHeight, 240, 242 - firstHeight);
            g.drawImage(GameState.backBuffer, 0, 39 + firstHeight, Graphics.TOP | Graphics.LEFT);
        }

        // The window starting at y 39 overlaps this 46-pixel strip by 7 rows, so the top of the
        // scrolling text is painted over by black after each blit.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 46);
    }

    /**
     * Frees every projectile and effect slot. A projectile slot is six ints (x, y, vx, vy, weapon
     * index, age) with its shooter in slotOwner[i / 6]; an effect slot is four ints (x, y, type,
     * age). x = -1 is the free mark that addProjectile and addEffect search for.
     */
    static void resetEffects() {
        for (int i = 0; i < GameState.projectiles.length; i += 6) {
            GameState.projectiles[i] = -1;
            GameState.projectiles[i + 1] = -1;
            GameState.projectiles[i + 2] = 0;
            GameState.projectiles[i + 3] = 0;
            GameState.projectiles[i + 4] = -1;
            GameState.projectiles[i + 5] = 0;
            GameState.slotOwner[i / 6] = null;
        }
        for (int i = 0; i < GameState.effects.length; i += 4) {
            GameState.effects[i] = -1;
        }
    }

    /**
     * Stores a shot in the first free slot, or overwrites slot 0 when every slot is busy, then
     * adds random spread. updateMovers later moves it by velocity * 125 per call.
     */
    static void addProjectile(int x, int y, int vx, int vy, Actor owner) {
        int ofs = 0;
        while (ofs < GameState.projectiles.length) {
            if (GameState.projectiles[ofs] == -1) {
                break;
            }
            ofs += 6;
        }
        // All slots busy: reuse the first one.
        if (ofs == GameState.projectiles.length) {
            ofs = 0;
        }
        GameState.projectiles[ofs] = x;
        GameState.projectiles[ofs + 1] = y;
        GameState.projectiles[ofs + 2] = vx;
        GameState.projectiles[ofs + 3] = vy;
        // The weapon index comes from the owner's attrs[3]; it selects the spread table entry here
        // and the damage in tryHit. The age starts at 1 and grows by 125 per updateMovers call.
        GameState.projectiles[ofs + 4] = owner.attrs[3];
        GameState.projectiles[ofs + 5] = 1;
        short spread;
        // Player shots take their spread from playerSpread, all other shots from enemySpread, both
        // indexed by weapon. Each velocity component gets its own random offset between -spread
        // and spread as GameState.random produces it.
        if (owner == GameState.player) {
            spread = GameState.playerSpread[GameState.projectiles[ofs + 4]];
        } else {
            spread = GameState.enemySpread[GameState.projectiles[ofs + 4]];
        }
        GameState.projectiles[ofs + 2] += GameState.random(-spread, spread);
        GameState.projectiles[ofs + 3] += GameState.random(-spread, spread);
        // The shooter is kept so updateMovers can choose which actors the shot tests and tryHit
        // can pass it to hurt as the damage source.
        GameState.slotOwner[ofs / 6] = owner;
    }

    /**
     * Type 0 first calls applyForce with strength 0 and radius 16384 (64 pixels). With strength 0
     * that walk covers only list 2 and calls hurt with code 9 and a zero amount for each actor in
     * range, pushing nothing; the player is the source in a level, null otherwise.
     */
    static void addEffect(int x, int y, int type) {
        if (type == 0) {
            if (GameState.inLevel) {
                applyForce(x, y, 0, 16384, GameState.player);
            } else {
                applyForce(x, y, 0, 16384, null);
            }
        }
        // Same slot search as addProjectile: first x == -1 in steps of 4, falling back to slot 0
        // when all are in use.
        int ofs = 0;
        while (ofs < GameState.effects.length) {
            if (GameState.effects[ofs] == -1) {
                break;
            }
            ofs += 4;
        }
        if (ofs == GameState.effects.length) {
            ofs = 0;
        }
        GameState.effects[ofs] = x;
        GameState.effects[ofs + 1] = y;
        GameState.effects[ofs + 2] = type;
        // The age starts at 0 and updateMovers adds 125 per call: type 1 is freed once it passes
        // 400 and type 2 once it passes 300, while other types stay until overwritten or
        // resetEffects runs.
        GameState.effects[ofs + 3] = 0;
    }

    /**
     * Moves every live shot by one call's travel (velocity * 125) in axis steps of at most 2048,
     * testing for a hit before each step; tryHit frees the slot on contact, which ends the walk.
     * Effects only age here.
     */
    static void updateMovers() {
        for (int i = 0; i < GameState.projectiles.length; i += 6) {
            // Any negative x counts as free here; the writers always store -1.
            if (GameState.projectiles[i] < 0) {
                continue;
            }
            boolean hit = false;
            // tx, ty is where the shot ends this call if nothing is hit. Example: vx 40 gives tx =
            // x + 5000, covered in x steps of 2048, 2048 and 904.
            int tx = GameState.projectiles[i] + GameState.projectiles[i + 2] * 125;
            int ty = GameState.projectiles[i + 1] + GameState.projectiles[i + 3] * 125;

            // Move in steps of at most 2048 so that thin targets are not skipped.
            do {
                int dx = tx - GameState.projectiles[i];
                int dy = ty - GameState.projectiles[i + 1];
                // Each axis moves by its sign times the smaller of its remaining distance and
                // 2048. The axes are limited separately, so one axis can finish before the other
                // and later steps move along a single axis.
                dx = ((dx > 0) ? 1 : ((dx == 0) ? 0 : -1)) * (((dx > 0) ? dx : -dx) > 2048 ? 2048
                        : ((dx > 0) ? dx : -dx));
                dy = ((dy > 0) ? 1 : ((dy == 0) ? 0 : -1)) * (((dy > 0) ? dy : -dy) > 2048 ? 2048
                        : ((dy > 0) ? dy : -dy));

                // Shots from the player or from an owner with attrs[6] == 4 test lists 3, 2 and 1
                // in that order; the walk of a list ends when it meets the player or an actor with
                // attrs[6] == 4. Every other shot tests only the player.
                if (GameState.slotOwner[i / 6] == GameState.player
                        || GameState.slotOwner[i / 6].attrs[6] == 4) {
                    for (int j = 3; !hit && j >= 1; j--) {
                        Actor target = GameState.actorLists[j];
                        while (!hit && target != null && target != GameState.player && target.attrs[6] != 4) {
                            hit = tryHit(i, target, dx, dy);
                            target = target.next;
                        }
                    }
                } else {
                    hit = tryHit(i, GameState.player, dx, dy);
                }
                // The position only advances when nothing was hit; on a hit tryHit has already set
                // x and y to -1 and the !hit condition ends the do-while.
                if (!hit) {
                    GameState.projectiles[i] += dx;
                    GameState.projectiles[i + 1] += dy;
                }
            } while (!hit && (GameState.projectiles[i] != tx || GameState.projectiles[i + 1] != ty));
            // The shot is freed once it leaves the 240 x 276 pixel view that starts at (cameraX,
            // cameraY).
            if (GameState.projectiles[i] >> 8 > GameState.cameraX + 240
                    || GameState.projectiles[i + 1] >> 8 > GameState.cameraY + 276
                    || GameState.projectiles[i] >> 8 < GameState.cameraX
                    || GameState.projectiles[i + 1] >> 8 < GameState.cameraY) {
                GameState.projectiles[i] = -1;
                GameState.projectiles[i + 1] = -1;
            }
            // Age grows by 125 every call, freed slots included. tryHit divides damage by the
            // larger of age and 100, so with projectileDamage 1000 a hit deals 10 in the first
            // call, 1000 / 126 = 7 in the second and 1000 / 251 = 3 in the third.
            GameState.projectiles[i + 5] += 125;
        }
        // Effects do not move; their age counter is the only thing updated.
        for (int i = 0; i < GameState.effects.length; i += 4) {
            if (GameState.effects[i] == -1) {
                continue;
            }
            GameState.effects[i + 3] += 125;
            if (GameState.effects[i + 2] == 2 && GameState.effects[i + 3] > 300
                    || GameState.effects[i + 2] == 1 && GameState.effects[i + 3] > 400) {
                GameState.effects[i] = -1;
            }
        }
    }

    /**
     * Tests the target with overlapsRect over the box from the shot's position to its position
     * after this step. On contact the shot is freed and true returned, even when the damage rounds
     * to 0 and hurt is not called.
     */
    private static boolean tryHit(int slot, Actor target, int dx, int dy) {
        if (target.overlapsRect(GameState.projectiles[slot], GameState.projectiles[slot + 1],
                GameState.projectiles[slot] + dx, GameState.projectiles[slot + 1] + dy)) {
            int amount;
            // Damage is projectileDamage[weapon] divided by the age, with 100 as the smallest
            // divisor; a result of 0 skips the effect and hurt.
            if ((amount = GameState.projectileDamage[GameState.projectiles[slot + 4]]
                    / (GameState.projectiles[slot + 5] > 100 ? GameState.projectiles[slot + 5] : 100)) != 0) {
                int type = 0;
                // Targets whose attrs[0] is 8 or 4 get no effect; all others get a type-0 effect
                // at their origin, which through addEffect also runs applyForce with strength 0.
                if (target.attrs[0] == 8 || target.attrs[0] == 4) {
                    type = 1;
                }
                if (type != 1) {
                    addEffect(target.originX(), target.originY(), 0);
                }
                // hurt receives a packed code: 6 in the low byte and the damage in bits 8 to 15,
                // so an amount of 300 arrives as 300 & 0xff = 44. The shot's owner is passed as
                // the source.
                target.hurt(6 | (amount & 0xff) << 8, GameState.slotOwner[slot / 6]);
            }
            GameState.projectiles[slot] = -1;
            GameState.projectiles[slot + 1] = -1;
            return true;
        }
        return false;
    }

    /**
     * Applies an explosion of the given strength and radius at (x, y),
     * pushing and damaging the actors in range.
     */
    static void applyForce(int x, int y, int strength, int radius, Actor source) {
        // Outside a level the player is visited once more after the lists are exhausted;
        // playerAdded records that this extra visit has started.
        boolean playerAdded = false;
        // Strength 0 limits the walk to list 2; any other strength also walks list 3, which gets
        // the size-scaled push and setHeight.
        int lastList = 3;
        if (strength == 0) {
            lastList = 2;
        }
        for (int list = 2; list <= lastList; list++) {
            Actor actor = GameState.actorLists[list];
            while (actor != null) {
                // dx, dy and the radius are turned into pixels (the >> 8 applies to the whole
                // difference), so the circle test compares squared pixel distances. Example:
                // radius 16384 gives radiusSq 4096, which affects actors within 64 pixels.
                int dx = actor.x - x >> 8;
                int dy = actor.y - y >> 8;
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int force;
                    // force is carTypes[0][6] * (radiusSq - distSq) / (radiusSq * 100), then times
                    // strength, times 2, divided by 3, falling off with squared distance. Each
                    // axis gets force * d / (|dx| + |dy| + 1) shifted back into world units.
                    // Example: dx 3, dy 4, force 8 give pushX 3 << 8 = 768 and pushY 4 << 8 =
                    // 1024.
                    int pushX = (force = (Actor.carTypes[0][6] * (radiusSq - distSq) / (radiusSq * 100) * strength << 1) / 3)
                            * dx / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    int pushY = force * dy / ((dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) + 1) << 8;
                    // List 3 actors: attrs[0] == 6 actors engage the source with code 12, and
                    // velocity grows by the push divided by (size[2] >> 8) + 1, so larger actors
                    // move less. The (v << 4) / 16 pair equals v while v << 4 fits in an int.
                    if (list == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (actor.attrs[0] == 6) {
                                actor.engage((byte) 12, source);
                            }
                            actor.vx += (pushX / ((actor.size[2] >> 8) + 1) << 4) / 16;
                            actor.vy += (pushY / ((actor.size[2] >> 8) + 1) << 4) / 16;
                            bounceBack(actor, source);
                        }
                        // An explosion from the player shakes the screen with 3 for every list-3
                        // actor inside the radius, even when the push rounds to zero.
                        if (source == GameState.player) {
                            Game.shakeScreen(3);
                        }
                        // The height is (radiusSq - distSq) * strength / radiusSq: full strength
                        // at the centre, 0 at the edge. Example: strength 100 at 32 pixels from a
                        // 64-pixel blast gives (4096 - 1024) * 100 / 4096 = 75.
                        actor.setHeight((radiusSq - distSq) * strength / radiusSq);
                    } else if (GameState.missionType != 5 || actor != GameState.missionTarget) {
                        if (strength > 0) {
                            actor.flags &= ~0x18;
                            actor.flags &= ~0x100;
                            actor.flags &= ~0x200;
                            if (actor.attrs[0] != 3) {
                                actor.flags |= 0x400;
                            }
                            if (actor.attrs[0] == 4) {
                                GameState.scriptFinished = false;
                                GameState.mountedActor = null;
                                GameState.lockedTarget = null;
                            }
                            // Here the push is divided by a fixed 29 instead of the actor's size.
                            actor.vx += (pushX / 29 << 4) / 16;
                            actor.vy += (pushY / 29 << 4) / 16;
                            bounceBack(actor, source);
                            // attrs[0] == 8 actors turn toward the larger axis of their new
                            // velocity: 0 for +x, 8 for -x, 12 for +y, 4 for -y, the same
                            // direction codes that advancePath stores in routeDirection.
                            if (actor.attrs[0] == 8) {
                                if ((actor.vx > 0 ? actor.vx : -actor.vx) > (actor.vy > 0 ? actor.vy : -actor.vy)) {
                                    if (actor.vx > 0) {
                                        actor.attrs[1] = 0;
                                    } else {
                                        actor.attrs[1] = 8;
                                    }
                                } else if (actor.vy > 0) {
                                    actor.attrs[1] = 12;
                                } else {
                                    actor.attrs[1] = 4;
                                }
                            }
                            actor.refresh();
                            // An actor carrying flag 0x1000 ends the running mission when a
                            // positive-strength blast reaches it.
                            if (GameState.missionIndex != -1 && actor != null && (actor.flags & 0x1000) != 0) {
                                Game.endMission();
                            }
                        }
                        // Damage code 9 with the amount |(radiusSq - 3 * distSq) * strength| /
                        // radiusSq in bits 8 and up. It is largest at the centre and 0 at radius /
                        // sqrt(3); the absolute value makes it positive again past that. It runs
                        // for strength 0 too, with amount 0.
                        actor.hurt(9 | ((radiusSq - distSq * 3) * strength > 0 ? (radiusSq - distSq * 3) * strength
                                : -((radiusSq - distSq * 3) * strength)) / radiusSq << 8, source);
                    }
                }
                // After the extra visit of the player, the walk ends here instead of following
                // player.next into the list the player may belong to.
                if (playerAdded && actor == GameState.player) {
                    actor = null;
                    continue;
                }
                actor = actor.next;
                // Outside the level the player is not in the lists, so check it last.
                if (!playerAdded && actor == null && !GameState.inLevel) {
                    actor = GameState.player;
                    playerAdded = true;
                }
            }
        }
    }

    /**
     * Runs one tick so the actor reacts to the velocity just changed, then puts back position,
     * facing and moveTimer as they were before. If the actor is blocked at that restored position
     * it is stopped with stop(0); otherwise velocity, speed and steering are restored too, and
     * attrs[0] == 6 actors engage the source with code 12.
     */
    private static void bounceBack(Actor actor, Actor source) {
        int x = actor.x;
        int y = actor.y;
        int vx = actor.vx;
        int vy = actor.vy;
        int speed = actor.speed;
        int steering = actor.steering;
        byte direction = actor.attrs[1];
        int moveTimer = actor.moveTimer;
        // tick moves the actor and changes more than its position and motion, so these are saved first
        // and restored after. If the restored spot is blocked, the actor is stopped. Otherwise the
        // velocity, speed and steering are put back.
        actor.tick();
        actor.x = x;
        actor.y = y;
        actor.attrs[1] = direction;
        actor.moveTimer = moveTimer;
        if (actor.blocked(false)) {
            actor.stop(0);
            return;
        }
        actor.vx = vx;
        actor.vy = vy;
        actor.speed = speed;
        actor.steering = steering;
        if (actor.attrs[0] == 6) {
            actor.engage((byte) 12, source);
        }
    }

    /**
     * Rerolls the market price tables every 30 seconds, or when the player
     * changes zone or trading partner.
     */
    static void refreshPrices() {
        // cell is the market index of the map block under the player, bits 5 to 7 of its areaMap
        // entry (see marketAt).
        int cell = marketAt(GameState.player.x, GameState.player.y);
        boolean timeout;
        // lastTime is moved forward only when the 30000 ms interval has elapsed, so the timeout
        // fires once per interval.
        if (System.currentTimeMillis() - GameState.lastTime >= 30000L) {
            GameState.lastTime = System.currentTimeMillis();
            timeout = true;
        } else {
            timeout = false;
        }
        // A reroll happens on timeout, on entering another market cell, on a change of
        // targetActor, or on every call while marketMode is 2.
        if (timeout || GameState.lastCell != cell || GameState.lastTarget != GameState.targetActor
                || GameState.marketMode == 2) {
            // Every list-2 actor with flag 0x20000 gets new cash of random(300, 500) in stats[6],
            // the same range spawnInto gives them; handleCommand 265 copies it into
            // priceTable[0][14].
            for (Actor actor = GameState.actorLists[2]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x20000) != 0) {
                    actor.stats[6] = (short) GameState.random(300, 500);
                }
            }
            // With a negative marketMode and an unchanged cell only row 0 is refilled, from
            // specialPrices indexed by item alone, with the targetActor's cash (or 0 without one)
            // as entry 14; otherwise all three market rows are rolled from marketPrices.
            if (GameState.marketMode < 0 && GameState.lastCell == cell) {
                GameState.priceTable[0][14] = GameState.targetActor != null ? GameState.targetActor.stats[6] : 0;
                // A price row holds 7 items as price at 2 * item and amount at 2 * item + 1, with
                // the cash total at index 14. One noise value, random(0, 200) - 100, drives both
                // the price and the amount of an item.
                for (int item = 0; item < 7; item++) {
                    int noise = GameState.random(0, 200) - 100;
                    GameState.priceTable[0][(item << 1) + 1] = (short) itemStock(GameState.specialPrices, item, noise);
                    GameState.priceTable[0][item << 1] = (short) itemPrice(GameState.specialPrices, item, noise);
                }
            } else {
                for (int market = 0; market < 3; market++) {
                    int noise = GameState.random(0, 200) - 100;
                    // Each of the three markets gets its own noise for cash and a fresh noise for
                    // each item.
                    short[] row = GameState.priceTable[market];
                    int spread;
                    // spread mirrors the noise around zero: -30 gives -70, 30 gives 70, 0 gives
                    // 100 and -1 gives -99, so the cash factor jumps from its lowest to its
                    // highest value at zero.
                    if (noise < 0) {
                        spread = -100 - noise;
                    } else {
                        spread = 100 - noise;
                    }
                    // Cash is cashRanges[2 * market] + cashRanges[2 * market + 1] * spread / 100,
                    // clamped to 0, stored in row[14]. Example: base 500, range 300, spread -70
                    // give 500 - 210 = 290.
                    row[14] = (short) (GameState.cashRanges[market << 1] + GameState.cashRanges[(market << 1) + 1] * spread / 100 > 0
                            ? GameState.cashRanges[market << 1] + GameState.cashRanges[(market << 1) + 1] * spread / 100 : 0);
                    for (int item = 0; item < 7; item++) {
                        // marketPrices keeps 4 bytes per (item, market) pair at index item * 3 +
                        // market: price base, price spread, stock base, stock spread, as read by
                        // itemPrice and itemStock.
                        int entry = item * 3 + market;
                        int itemNoise = GameState.random(0, 200) - 100;
                        GameState.priceTable[market][(item << 1) + 1] = (short) itemStock(GameState.marketPrices, entry, itemNoise);
                        GameState.priceTable[market][item << 1] = (short) itemPrice(GameState.marketPrices, entry, itemNoise);
                        // While the trading partner is unchanged, an entry with stock spread 0 and
                        // a non-zero stock base restocks by one per reroll up to 50. A sold-out
                        // entry holds -1 (written by handleCommand) rather than 0, so it still
                        // passes the != 0 test; it is reset to 0 and becomes 1.
                        if (GameState.lastTarget == GameState.targetActor && GameState.marketPrices[(entry << 2) + 2] != 0
                                && GameState.marketPrices[(entry << 2) + 3] == 0) {
                            if (GameState.marketPrices[(entry << 2) + 2] == -1) {
                                GameState.marketPrices[(entry << 2) + 2] = 0;
                            }
                            GameState.marketPrices[(entry << 2) + 2]++;
                            if (GameState.marketPrices[(entry << 2) + 2] > 50) {
                                GameState.marketPrices[(entry << 2) + 2] = 50;
                            }
                        }
                    }
                }
            }
            // These two writes are what the next call compares with to detect a new cell or
            // partner, and what the restock above depends on.
            GameState.lastTarget = GameState.targetActor;
            GameState.lastCell = (byte) cell;
        }
    }

    /**
     * Each table entry is 4 bytes: price base, price spread, stock base, stock spread. The result is base +
     * spread * noise / 100, clamped at 0.
     */
    private static int itemPrice(byte[] prices, int idx, int noise) {
        // Example: base 50, spread 20, noise -40 give 50 + 20 * -40 / 100 = 42. Table bytes are
        // signed, so bases and spreads range from -128 to 127.
        int v = prices[idx << 2] + prices[(idx << 2) + 1] * noise / 100;
        return 0 > v ? 0 : v;
    }

    /**
     * Reads the stock half (offsets 2 and 3) of the same 4-byte entry that itemPrice reads,
     * clamped at 0; noise -30 mirrors to -70, so the result is base - 0.7 * spread.
     */
    private static int itemStock(byte[] prices, int idx, int noise) {
        // Uses the same mirrored noise as refreshPrices. For example, noise 20 gives 80, so the
        // result is stock base + stock spread * 0.8.
        int noisePct = noise < 0 ? -100 - noise : 100 - noise;
        int v = prices[(idx << 2) + 2] + prices[(idx << 2) + 3] * noisePct / 100;
        return v > 0 ? v : 0;
    }

    /**
     * Pulsing highlight color, rising and falling over a 16-tick period.
     */
    private static int pulseColor() {
        // Over each 16 values of frameIndex the two added components rise for 0..7 and fall for
        // 8..15, reaching 128 in bits 16 and up and 96 in bits 8 to 15. Example: frameIndex 3 adds
        // 128 * 3 / 7 = 54 and 96 * 3 / 7 = 41; frameIndex 11 adds 74 and 55.
        if ((GameState.frameIndex & 0xf) > 7) {
            return 4286975 + (128 - 128 * (GameState.frameIndex & 7) / 7 << 16)
                    + (96 - 96 * (GameState.frameIndex & 7) / 7 << 8);
        }
        return 4286975 + (128 * (GameState.frameIndex & 7) / 7 << 16) + (96 * (GameState.frameIndex & 7) / 7 << 8);
    }

    /**
     * Draws two 62 x 17 buttons at x 60 and x 125 on the bottom edge. selected 0 or 1 marks one as
     * chosen and gives it the pulsing colour, or a fixed colour when pulsing is false; the others
     * use one colour when enabled and another when not. Outlines and lines along the right and
     * bottom edges follow.
     */
    private static void drawTwoButtons(int leftTextId, int rightTextId, int selected, boolean pulsing, boolean leftEnabled,
            boolean rightEnabled) {
        if (selected == 0) {
            if (pulsing) {
                GameState.screenGraphics.setColor(pulseColor());
            } else {
                GameState.screenGraphics.setColor(5347813);
            }
        } else if (leftEnabled) {
            GameState.screenGraphics.setColor(3172795);
        } else {
            GameState.screenGraphics.setColor(4473924);
        }
        GameState.screenGraphics.fillRect(60, 301, 62, 17);
        if (selected == 1) {
            if (pulsing) {
                GameState.screenGraphics.setColor(pulseColor());
            } else {
                GameState.screenGraphics.setColor(5347813);
            }
        } else if (rightEnabled) {
            GameState.screenGraphics.setColor(3172795);
        } else {
            GameState.screenGraphics.setColor(4473924);
        }
        GameState.screenGraphics.fillRect(125, 301, 62, 17);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.drawRect(60, 301, 62, 17);
        GameState.screenGraphics.drawRect(125, 301, 62, 17);
        GameState.screenGraphics.setColor(3242445);
        GameState.screenGraphics.drawLine(61, 319, 123, 319);
        GameState.screenGraphics.drawLine(123, 302, 123, 318);
        GameState.screenGraphics.drawLine(126, 319, 188, 319);
        GameState.screenGraphics.drawLine(188, 302, 188, 318);
        GameState.hudFont.setPalette(0);
        // The labels are centred at x 91 and 156, the middles of the two buttons (60 + 31 and 125
        // + 31), and always come from texts 159 and 160.
        GameState.hudFont.drawText(GameState.getText(159), 91, 309, Graphics.VCENTER | Graphics.HCENTER);
        GameState.hudFont.drawText(GameState.getText(160), 156, 309, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * True when (x, y) lies strictly inside the view rectangle in world units: 61440 = 240 << 8
     * and 70656 = 276 << 8 from the corner (camX, camY). spawnWalker uses it to reject spawn
     * points that would be on screen.
     */
    private static boolean inView(int x, int y) {
        return x < GameState.camX + 61440 && y < GameState.camY + 70656
                && x > GameState.camX && y > GameState.camY;
    }

    /**
     * Is the actor within the current viewport (the arena viewport when in
     * a level)?
     */
    public static boolean isVisible(Actor actor) {
        // The actor's box starts at (x - stats[2], y - stats[3]) and is size[0] by size[1]; it is
        // visible when it overlaps the view strictly. Outside a level the view is the 240 x 276
        // camera rectangle, in a level the arena rectangle (arenaX, arenaY, arenaW, arenaH) offset
        // by the camera. Flagged actors are drawn off screen by drawLayer regardless.
        if (!GameState.inLevel) {
            if (actor.x - actor.stats[2] + actor.size[0] > GameState.camX
                    && actor.y - actor.stats[3] + actor.size[1] > GameState.camY
                    && actor.x - actor.stats[2] < GameState.camX + 61440
                    && actor.y - actor.stats[3] < GameState.camY + 70656) {
                return true;
            }
        } else if (actor.x - actor.stats[2] + actor.size[0] > GameState.camX + GameState.arenaX
                && actor.y - actor.stats[3] + actor.size[1] > GameState.camY + GameState.arenaY
                && actor.x - actor.stats[2] < GameState.camX + GameState.arenaX + GameState.arenaW
                && actor.y - actor.stats[3] < GameState.camY + GameState.arenaY + GameState.arenaH) {
            return true;
        }
        return false;
    }

    /**
     * Moves the camera at once: the position is clamped, mirrored into the pixel fields cameraX
     * and cameraY, and the target is set equal to it with no drift, so any glide in progress
     * stops.
     */
    static void setCamera(int x, int y) {
        GameState.camX = x;
        GameState.camY = y;
        GameState.camX = 0 > GameState.camX ? 0 : GameState.camX;
        GameState.camY = 0 > GameState.camY ? 0 : GameState.camY;
        // 986880 >> 8 = 3855 and 584448 >> 8 = 2283 pixels; adding the 240 x 276 view reaches 4095
        // x 2559, inside the 4096 x 2560 pixels that terrainCost accepts (256 x 160 tiles of 16).
        GameState.camX = GameState.camX > 986880 ? 986880 : GameState.camX;
        GameState.camY = GameState.camY > 584448 ? 584448 : GameState.camY;
        GameState.cameraX = GameState.camX >> 8;
        GameState.cameraY = GameState.camY >> 8;
        GameState.targetX = GameState.camX;
        GameState.targetY = GameState.camY;
        GameState.dirX = 0;
        GameState.dirY = 0;
        // Setting prevCamX and prevCamY to -1 forces a full view redraw on the next frame.
        GameState.prevCamX = -1;
        GameState.prevCamY = -1;
        Game.resetCamera();
        // Screen 6 skips the immediate drawScreen; on every other screen the full redraw forced
        // above happens at once.
        if (GameState.screenId != 6) {
            GameState.drawScreen();
        }
    }

    /**
     * Sets the camera target (targetX, targetY) and the drift dirX, dirY for the focus actor; it
     * never moves the camera itself. Modes 2 and 3, set by the script code, keep the target as the
     * script left it.
     */
    static void updateCamera() {
        if (GameState.cameraMode == 3) {
            return;
        }
        if (GameState.cameraMode == 2) {
            return;
        }
        // The focus actor's velocity is the default look direction.
        int moveX = GameState.focusActor.vx;
        int moveY = GameState.focusActor.vy;
        if (GameState.cameraMode == 0) {
            // For the player with flags & 3 == 3, a zero velocity component is replaced by a lead
            // toward the faced axis: 2560 (10 pixels) horizontally or 3840 (15 pixels) vertically.
            if (GameState.focusActor == GameState.player && (GameState.focusActor.flags & 3) == 3) {
                int idleX = 0;
                int idleY = 0;
                // The shifts round the facing down to a multiple of 4, so only 0, 4, 8 and 12 give
                // a lead.
                int axisFacing = GameState.focusActor.attrs[1] >> 2 << 2;
                if (axisFacing == 0) {
                    idleX = 2560;
                }
                if (axisFacing == 8) {
                    idleX = -2560;
                }
                if (axisFacing == 4) {
                    idleY = -3840;
                }
                if (axisFacing == 12) {
                    idleY = 3840;
                }
                moveX = moveX == 0 ? idleX : moveX;
                moveY = moveY == 0 ? idleY : moveY;
            } else if ((GameState.player.flags & 8) == 0 && GameState.player.vx == 0
                    && GameState.player.vy == 0) {
                // A player with flag 8 clear and no velocity keeps the current target and drift is
                // stopped.
                GameState.dirX = 0;
                GameState.dirY = 0;
                return;
            }
        }
        int lookAhead;
        if ((GameState.focusActor.flags & 3) == 3) {
            // The lead scales with speed against carTypes[0][6]: at that speed lookAhead is 20, at
            // half of it 10, which is also the fixed value used otherwise.
            lookAhead = (GameState.focusActor.speed << 4) / 16 * 20 / Actor.carTypes[0][6];
        } else {
            lookAhead = 10;
        }
        // The drift is the velocity in whole pixels; (v >> 8 << 4) / 16 leaves v >> 8.
        GameState.dirX = (moveX >> 8 << 4) / 16;
        GameState.dirY = (moveY >> 8 << 4) / 16;
        // For 200 ms after lastHitTime the player's camera drops both the lead and the drift.
        if (GameState.focusActor == GameState.player
                && GameState.currentTime - GameState.lastHitTime >= 0L
                && GameState.currentTime - GameState.lastHitTime < 200L) {
            lookAhead = 0;
            GameState.dirX = 0;
            GameState.dirY = 0;
        }
        byte facing = GameState.focusActor.attrs[1];
        // A forced direction replaces the facing and negates the lead, so the lead points the
        // other way along that facing.
        if (Actor.forcedDirection >= 0) {
            facing = Actor.forcedDirection;
            lookAhead = -lookAhead;
        }
        // Other actors without flags & 3 == 3 are simply centred: 30720 and 35328 are half of the
        // 61440 x 70656 view in world units.
        if (GameState.focusActor != GameState.player
                && (GameState.focusActor.flags & 3) != 3) {
            GameState.targetX = GameState.focusActor.originX() - 30720;
            GameState.targetY = GameState.focusActor.originY() - 35328;
            return;
        }
        // Lead the camera in the direction the focused actor is facing.
        int cos = GameState.cosine(256 - (facing << 4));
        int sin = GameState.sine(256 - (facing << 4));
        int nudgeX = 0;
        int nudgeY = 0;
        if (cos != 0) {
            // The nudge is 4096 (16 pixels) per axis with the sign of the cosine or sine, and none
            // when that value is exactly 0.
            nudgeX = (cos >= 0 ? 1 : -1) << 12;
        }
        if (sin != 0) {
            nudgeY = (sin >= 0 ? 1 : -1) << 12;
        }
        // A 16-pixel nudge toward the facing plus lookAhead / 50 of the view width or height times the
        // cosine or sine.
        GameState.targetX = nudgeX + GameState.focusActor.originX() - 30720 + (lookAhead << 4) / 16 * 240 * cos / 50;
        GameState.targetY = nudgeY + GameState.focusActor.originY() - 35328 + (lookAhead << 4) / 16 * 276 * sin / 50;
    }

    /**
     * Steps the scripted camera sequence by one tick. Returns true when the
     * script is finished.
     */
    static boolean stepScript() {
        byte script[] = GameState.scripts[GameState.scriptIndex];
        // A skip input (bits 0x810000) first fires any pending event. Then it either chains into
        // nextScript, or ends the script and puts the camera straight onto the player with
        // setCamera.
        if ((GameState.actionInput & 0x810000) != 0) {
            if (GameState.pendingEvent != -1) {
                Game.triggerEvent(GameState.pendingEvent);
                GameState.pendingEvent = -1;
            }
            // Chaining: scriptPos -1 makes advanceScript start at the first op of the new script,
            // clearInput runs before the recursive call that would otherwise see the same skip
            // bits, and that call runs one step of the new script at once.
            if (GameState.nextScript != -1) {
                GameState.cameraMode = 3;
                GameState.scriptIndex = GameState.nextScript;
                GameState.scriptPos = -1;
                GameState.nextScript = -1;
                advanceScript();
                GameState.clearInput();
                return stepScript();
            }
            GameState.cameraMode = 0;
            GameState.focusActor = GameState.player;
            GameState.targetX = GameState.focusActor.originX() - 30720;
            GameState.targetY = GameState.focusActor.originY() - 35328;
            GameState.dirX = 0;
            GameState.dirY = 0;
            setCamera(GameState.targetX, GameState.targetY);
            // Moving scriptPos to the end makes later calls return true through the end check
            // below.
            GameState.scriptPos = script.length;
            return true;
        }
        if (GameState.scriptPos >= script.length) {
            GameState.cameraMode = 0;
            GameState.focusActor = GameState.player;
            return true;
        }
        // Mode 2 is set by advanceScript for ops 3, 4 and 5; while it holds, this method returns
        // false without advancing.
        if (GameState.cameraMode == 2) {
            return false;
        }
        // scriptPos -1 (a chained script before its first op) goes straight to advanceScript.
        if (GameState.scriptPos >= 0) {
            switch (script[GameState.scriptPos]) {
                // Ops 0 to 2 commit the target prepared by advanceScript at once, and mode 3 keeps
                // updateCamera from changing it; the script then advances.
                case 0:
                case 1:
                case 2:
                    setCamera(GameState.targetX, GameState.targetY);
                    GameState.cameraMode = 3;
                    break;

                // Ops 6 to 8 follow focusActor through updateCamera. The follow ends, returning
                // true and falling back to the player, when there is no focus actor, when its
                // attrs[2] is -1, or for op 7 when its attrs[6] is 2.
                case 6:
                case 7:
                case 8:
                    if (GameState.focusActor == null) {
                        GameState.cameraMode = 0;
                        GameState.focusActor = GameState.player;
                        return true;
                    }
                    if (GameState.focusActor.attrs[2] == -1) {
                        GameState.cameraMode = 0;
                        GameState.focusActor = GameState.player;
                        return true;
                    }
                    if (script[GameState.scriptPos] == 7 && GameState.focusActor.attrs[6] == 2) {
                        GameState.cameraMode = 0;
                        GameState.focusActor = GameState.player;
                        return true;
                    }
                    updateCamera();
                    // Operand 1 at or below 0 means no timeout and the op holds. Otherwise
                    // scriptTimer (operand * 1000, set by advanceScript) drops 125 per call, so
                    // operand 2 holds for 15 calls and advances on the 16th.
                    if (script[GameState.scriptPos + 1] <= 0) {
                        if (GameState.focusActor.attrs[2] != -1) {
                            return false;
                        }
                        break;
                    }
                    if ((GameState.scriptTimer -= 125) > 0) {
                        return false;
                    }
                    break;

                // Op 10 holds while its message is shown; advanceText calls advanceScript when the
                // box closes during a cutscene.
                case 10:
                    return false;

                default:
                    break;
            }
        }
        // Everything not held above moves to the next op; advanceScript returns true once the
        // script is exhausted.
        return advanceScript();
    }

    /**
     * Advances to the next scripted op and sets up the camera target for it.
     * Returns true when the end of the script is reached.
     */
    static boolean advanceScript() {
        byte script[] = GameState.scripts[GameState.scriptIndex];
        // opLengths gives the size of each op including its operands, so scriptPos always lands on
        // an opcode.
        if (GameState.scriptPos < 0) {
            GameState.scriptPos = 0;
        } else {
            GameState.scriptPos += GameState.opLengths[script[GameState.scriptPos]];
        }
        // At the end scriptFinished is set and the camera returns to following the player in mode
        // 0.
        if (GameState.scriptPos >= script.length) {
            GameState.scriptFinished = true;
            GameState.cameraMode = 0;
            GameState.focusActor = GameState.player;
            return true;
        }
        byte op;
        switch (op = script[GameState.scriptPos]) {
            // Ops 3 and 5 set mode 2 and fall through into the focus code shared with 0, 2 and 12;
            // op 12 picks the actor but leaves the target unchanged.
            case 3:
            case 5:
                GameState.cameraMode = 2;
            case 0:
            case 2:
            case 12:
                // Ops 5 and 2 focus the player. The others look up the tagged actor with bit 0x800
                // in the list named by operand 1 (0 gives list 2, 1 gives list 3, 2 gives list 0).
                // If no match is found, focusActor is null and the camera target stays.
                if (op != 5 && op != 2) {
                    int list = -1;
                    if (script[GameState.scriptPos + 1] == 0) {
                        list = 2;
                    } else if (script[GameState.scriptPos + 1] == 1) {
                        list = 3;
                    } else if (script[GameState.scriptPos + 1] == 2) {
                        list = 0;
                    }
                    Actor actor;
                    // The loop body is empty: it stops at the first actor with flag 0x800 whose
                    // tag equals operand 2, or at null.
                    for (actor = GameState.actorLists[list]; actor != null
                            && ((actor.flags & 0x800) == 0 || actor.tag != script[GameState.scriptPos + 2]); actor = actor.next) {
                    }
                    GameState.focusActor = actor;
                } else {
                    GameState.focusActor = GameState.player;
                }
                if (op != 12 && GameState.focusActor != null) {
                    GameState.targetX = GameState.focusActor.originX() - 30720;
                    GameState.targetY = GameState.focusActor.originY() - 35328;
                }
                break;

            // Op 4 sets mode 2 and falls into op 1. Operand 1 == 3 aims at the centre of a zone
            // (area operand 3, zone operand 2); operand 1 == 4 aims at spawn point operand 2 of
            // the block mapped to area operand 3. Any other operand keeps the old target, which is
            // still shifted by half a view below.
            case 4:
                GameState.cameraMode = 2;
            case 1:
                if (script[GameState.scriptPos + 1] == 3) {
                    // zoneWidth / 2 and zoneHeight / 2 are pixels, shifted by 8 before being added
                    // to the world-unit corner.
                    GameState.targetX = Game.zoneX(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2])
                            + (Game.zoneWidth(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2]) / 2 << 8);
                    GameState.targetY = Game.zoneY(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2])
                            + (Game.zoneHeight(script[GameState.scriptPos + 3], script[GameState.scriptPos + 2]) / 2 << 8);
                } else if (script[GameState.scriptPos + 1] == 4) {
                    byte area = script[GameState.scriptPos + 3];
                    int block;
                    GameState.targetX = Actor.spawnX(block = GameState.areaMap[area] & 0x1f, script[GameState.scriptPos + 2])
                            + (GameState.areaX[area] << 8);
                    GameState.targetY = Actor.spawnY(block, script[GameState.scriptPos + 2])
                            + (GameState.areaY[area] << 8);
                }
                // Subtracting half the view (30720, 35328) turns the point into the camera's
                // top-left corner, so the point ends up centred.
                GameState.targetX -= 30720;
                GameState.targetY -= 35328;
                break;

            // Ops 6 and 7 start a follow in mode 1: operand 1 above 0 sets a countdown of operand
            // * 1000, counted down 125 per step in stepScript; 0 or below sets -1 and the op waits
            // on the actor instead.
            case 6:
            case 7:
                if (script[GameState.scriptPos + 1] > 0) {
                    GameState.scriptTimer = script[GameState.scriptPos + 1] * 1000;
                } else {
                    GameState.scriptTimer = -1;
                }
                GameState.cameraMode = 1;
                break;

            // Op 8 only sets the countdown; mode and target stay as they were.
            case 8:
                GameState.scriptTimer = script[GameState.scriptPos + 1] * 1000;
                break;

            // Op 10 opens a message: boxStep 0 restarts the box animation in updateMessageBox, the
            // text comes from table 1 entry operand 1, and operand 2 goes into messageCounter,
            // which updateMessageBox uses as the portrait frame when it is 0 or more.
            case 10:
                GameState.boxStep = 0;
                GameState.messageText = GameState.getText(1, script[GameState.scriptPos + 1]);
                GameState.messageLine = 0;
                GameState.messageCounter = script[GameState.scriptPos + 2];
                break;

            case 11:
                // The event that fires when the script ends (Game.triggerEvent).
                GameState.pendingEvent = script[GameState.scriptPos + 1];
                break;

            default:
                break;
        }
        // The target gets the same limits as setCamera.
        GameState.targetX = 0 > GameState.targetX ? 0 : GameState.targetX;
        GameState.targetY = 0 > GameState.targetY ? 0 : GameState.targetY;
        GameState.targetX = GameState.targetX > 986880 ? 986880 : GameState.targetX;
        GameState.targetY = GameState.targetY > 584448 ? 584448 : GameState.targetY;
        // Ops 8, 10 and 11 keep the current drift. In mode 2 the drift is the remaining distance /
        // 12500, and a non-zero drift whose 125 multiple is under 4096 is raised to 32 in
        // magnitude. Example: 300000 gives 24, and 24 * 125 = 3000 < 4096, so 32; distances under
        // 12500 give 0.
        if (op != 8 && op != 11 && op != 10) {
            if (GameState.cameraMode == 2) {
                GameState.dirX = (GameState.targetX - GameState.camX) / 12500;
                GameState.dirY = (GameState.targetY - GameState.camY) / 12500;
                if (GameState.dirX != 0
                        && ((GameState.dirX * 125 > 0) ? GameState.dirX * 125 : -(GameState.dirX * 125)) < 4096) {
                    if (GameState.dirX < 0) {
                        GameState.dirX = -32;
                    } else {
                        GameState.dirX = 32;
                    }
                }
                if (GameState.dirY != 0
                        && ((GameState.dirY * 125 > 0) ? GameState.dirY * 125 : -(GameState.dirY * 125)) < 4096) {
                    if (GameState.dirY < 0) {
                        GameState.dirY = -32;
                    } else {
                        GameState.dirY = 32;
                    }
                }
            } else {
                GameState.dirX = 0;
                GameState.dirY = 0;
            }
        }
        return false;
    }

    /**
     * Drives the race countdown, the message box and the yes/no prompt.
     * Returns true while an overlay is shown.
     */
    static boolean updateMessageBox() {
        // Race countdown: while raceTime is under 4000 the whole seconds (3, 2, 1 or 0) are drawn
        // centred and the method returns true with nothing else drawn. The timer drops 125 per
        // call, and a pause input or pausePressed opens the pause menu in state 3.
        if (GameState.raceActive && GameState.raceState == 0 && GameState.raceTime > 0) {
            if (GameState.raceTime < 4000) {
                GameState.textFont.drawText(new StringBuffer().append("").append(GameState.raceTime / 1000)
                        .toString(), 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                GameState.raceTime -= 125;
                if ((GameState.actionInput & 0x408000) != 0 || GameState.pausePressed) {
                    GameState.prepareMenu();
                    setScreen(GameState.pauseMenu, GameState.compactLayout);
                    GameState.setState(3);
                }
                return true;
            }
            // Above 4000 the timer still runs down, but the rest of the overlay code runs as
            // usual.
            GameState.raceTime -= 125;
        }
        // Each clip is intersected with the Sprite cache rectangle (cacheTop, cacheRight and
        // cacheTop + cacheBottom as the bottom), keeping drawing inside any region set by
        // drawMenuEntry; the same pattern repeats through these overlays.
        int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
        int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        // The message box only runs while no race result is up (raceState 0).
        if (GameState.messageText != "" && GameState.raceState == 0) {
            String message = GameState.messageText;
            // Wrapping is redone only when messageText is a different String object from the one
            // wrapped last; advanceText sets wrappedText to null so the next message is always
            // re-wrapped. advanceText compares messageLine + 4 with lineBreaks[0] to find more
            // pages.
            if (GameState.wrappedText != GameState.messageText) {
                GameState.wrappedText = GameState.messageText;
                Sprite.lineSpacing = 4;
                short[] breaks;
                // The break positions are copied into a new lineBreaks array of the same length.
                GameState.lineBreaks = new short[(breaks = GameState.textFont.wrapText(message, 236, 320)).length];
                for (int i = 0; i < breaks.length; i++) {
                    GameState.lineBreaks[i] = breaks[i];
                }
            }
            // In a level the message is a timed ticker; messageCounter grows by 1 per call. Under
            // 20 the text slides up from 60 pixels below; from 101 either the next 4 lines are
            // shown and the counter restarts at 20, or, with no page left, the text slides down 3
            // pixels per call and is cleared after 120.
            if (GameState.inLevel) {
                GameState.textOffset = 0;
                if (GameState.messageCounter < 20) {
                    GameState.textOffset = 60 - 3 * GameState.messageCounter;
                } else if (GameState.messageCounter > 100) {
                    if (advanceText(false, true)) {
                        GameState.textOffset = (GameState.messageCounter - 100) * 3;
                    } else {
                        GameState.messageCounter = 20;
                    }
                }
                if (GameState.messageCounter > 120) {
                    GameState.messageText = "";
                    GameState.messageLine = 0;
                    GameState.messageCounter = 0;
                }
                clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                clipBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                // The text is anchored by its bottom at 289 plus the offset and clipped at 294, so
                // positive offsets move it under the bottom bar.
                GameState.textFont.drawTextBlockWithRange(GameState.messageText, 2, 289 + GameState.textOffset, Graphics.BOTTOM | Graphics.LEFT, 236,
                        GameState.messageLine, GameState.messageLine + 4, true);
                // A counter of 0 means the first call for this message; Game.closeBox runs once
                // then, before the count starts.
                if (GameState.messageCounter == 0) {
                    Game.closeBox();
                }
                GameState.messageCounter++;
                return false;
            }
            // Outside a level: input 0x4020 turns the page. On screens other than 5 with
            // frameIndex still at 15 or less it only completes the opening by jumping boxStep to
            // 8; otherwise advanceText shows the next 4 lines or closes the box.
            if (GameState.boxStep > 1) {
                if ((GameState.actionInput & 0x4020) != 0) {
                    GameState.clearInput();
                    if (GameState.screenId != 5 && GameState.frameIndex <= 15) {
                        GameState.boxStep = 8;
                    } else if (advanceText(false, false)) {
                        // If closing started another message, for example the script's next op 10,
                        // it is handled within the same call.
                        if (GameState.messageText != "") {
                            return updateMessageBox();
                        }
                        return true;
                    }
                }
                // Input 0x810000 skips. With the box fully open (boxStep above 8) advanceText is
                // called with skip until it reports closed, which in a cutscene steps the script
                // op by op to its end; before that the skip only completes the opening animation.
                if ((GameState.actionInput & 0x810000) != 0) {
                    if (GameState.boxStep > 8) {
                        while (!advanceText(true, false)) {
                        }
                        return true;
                    }
                    GameState.boxStep = 8;
                }
                // On screen 5 the top and bottom bars are repainted with the mission title (text
                // 324 + mission, capped at 363, raised 8 pixels for mission 16) and the soft keys,
                // and the clip then excludes both bars.
                if (GameState.screenId == 5) {
                    GameState.screenGraphics.setClip(0, 0, 240, 320);
                    GameState.screenGraphics.setColor(0);
                    GameState.screenGraphics.fillRect(0, 0, 240, 36);
                    GameState.screenGraphics.fillRect(0, 294, 240, 26);
                    if (GameState.missionIndex >= 0) {
                        int title;
                        if ((title = GameState.missionIndex) >= 39) {
                            title = 39;
                        } else if (title >= 38) {
                            title = 38;
                        }
                        String missionTitle = GameState.getText(324 + title);
                        GameState.hudFont.setPalette(0);
                        short titleBreaks[] = GameState.hudFont.wrapText(missionTitle, 210, 320);
                        int lift = 0;
                        if (GameState.missionIndex == 16) {
                            lift = 8;
                        }
                        GameState.hudFont.drawWrappedText(missionTitle, titleBreaks, 2, 16 - lift, 0, -1, Graphics.VCENTER | Graphics.LEFT);
                    }
                    GameState.drawSoftKeys(GameState.screenGraphics, 7, 84, 85);
                    clipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
                    clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                    clipBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 294;
                    GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                }
                // Opening animation around y 252: boxStep 0 to 3 draws a 7-pixel band (halfHeight
                // 2), 4 to 7 spread the two lines with halfHeight 0, 10, 20 and 30; from 8 on the
                // full box from 211 to 294 is drawn with its text.
                if (GameState.boxStep < 8) {
                    int halfHeight;
                    if (GameState.boxStep < 4) {
                        halfHeight = 2;
                    } else {
                        halfHeight = 40 * (GameState.boxStep - 4) / 4;
                    }
                    GameState.screenGraphics.setColor(0);
                    GameState.screenGraphics.fillRect(0, 252 - halfHeight - 1, 240, (halfHeight << 1) + 3);
                    GameState.screenGraphics.setColor(15138816);
                    GameState.screenGraphics.drawLine(0, 252 - halfHeight, 239, 252 - halfHeight);
                    GameState.screenGraphics.setColor(15138816);
                    GameState.screenGraphics.drawLine(0, 252 + halfHeight, 239, 252 + halfHeight);
                } else {
                    GameState.screenGraphics.setColor(0);
                    GameState.screenGraphics.fillRect(0, 211, 240, 83);
                    GameState.screenGraphics.setColor(15138816);
                    GameState.screenGraphics.drawLine(0, 212, 239, 212);
                    GameState.screenGraphics.setColor(15138816);
                    GameState.screenGraphics.drawLine(0, 292, 239, 292);
                    // Four lines starting at messageLine are drawn from y 222 using the cached
                    // line breaks.
                    GameState.textFont.drawWrappedText(message, GameState.lineBreaks, 2, 222, GameState.messageLine, 4, Graphics.TOP | Graphics.LEFT);

                    // speakerSprite -1 hides the speaker animation; otherwise its frame follows
                    // the low byte of animTick modulo that animation's frame count.
                    if (GameState.speakerSprite != -1) {
                        GameState.sprites[GameState.speakerSprite].drawPart(GameState.speakerAnim,
                                ((int) GameState.animTick & 0xff)
                                        % GameState.sprites[GameState.speakerSprite].groupSize[GameState.speakerAnim],
                                180, 277, 0);
                    }
                    // A messageCounter of 0 or more is drawn as the portrait frame from sprite
                    // sheet 6, over a black 43-pixel square; portraitSide 1 moves it from x 2 to x
                    // 197.
                    if (GameState.messageCounter >= 0) {
                        GameState.screenGraphics.setClip(0, 0, 240, 320);
                        GameState.screenGraphics.setColor(0);
                        int portraitX = 2;
                        if (GameState.portraitSide == 1) {
                            portraitX = 197;
                        }
                        GameState.screenGraphics.fillRect(portraitX - 1, 166, 43, 43);
                        GameState.sprites[6].drawSprite(GameState.messageCounter, portraitX, 167, 0);
                    }
                }
                return true;
            }
        }
        // Yes/no prompt: either input 0x404 or 0x900 toggles promptChoice. Confirming with the box
        // fully open clears all four prompt strings; a true choice makes offeredMission the
        // running mission at step 0 and closes the box.
        if (GameState.promptTitle != "" && GameState.boxStep > 1) {
            if ((GameState.actionInput & 0x404) != 0 || (GameState.actionInput & 0x900) != 0) {
                GameState.promptChoice = !GameState.promptChoice;
            }
            if ((GameState.actionInput & 0x814020) != 0) {
                if (GameState.boxStep > 8) {
                    GameState.promptExtra = "";
                    GameState.promptTitle = "";
                    GameState.promptYes = "";
                    GameState.promptNo = "";
                    // A false choice closes the box only on screen 5 and returns true without
                    // starting anything.
                    if (!GameState.promptChoice) {
                        if (GameState.screenId == 5) {
                            Game.closeBox();
                        }
                        return true;
                    }
                    GameState.missionIndex = GameState.offeredMission;
                    GameState.missionStep = 0;
                    Game.closeBox();
                } else {
                    GameState.boxStep = 8;
                }
            }
            clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
            clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
            clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
            GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, 240, 36);
            GameState.screenGraphics.fillRect(0, 294, 240, 26);
            int title;
            if ((title = GameState.missionIndex) >= 39) {
                title = 39;
            } else if (title >= 38) {
                title = 38;
            }
            GameState.hudFont.drawText(GameState.getText(324 + title), 2, 16, Graphics.TOP | Graphics.LEFT);
            GameState.drawSoftKeys(GameState.screenGraphics, -1, -1, 47);
            clipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
            clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
            clipBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 294;
            GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
            // Same opening animation as the message box, centred on y 160.
            if (GameState.boxStep < 8) {
                int halfHeight;
                if (GameState.boxStep < 4) {
                    halfHeight = 2;
                } else {
                    halfHeight = 40 * (GameState.boxStep - 4) / 4;
                }
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(0, 160 - halfHeight - 1, 240, (halfHeight << 1) + 3);
                GameState.screenGraphics.setColor(16711904);
                GameState.screenGraphics.drawLine(0, 160 - halfHeight, 239, 160 - halfHeight);
                GameState.screenGraphics.setColor(11796732);
                GameState.screenGraphics.drawLine(0, 160 + halfHeight, 239, 160 + halfHeight);
            } else {
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(0, 119, 240, 83);
                GameState.screenGraphics.setColor(16711904);
                GameState.screenGraphics.drawLine(0, 120, 239, 120);
                GameState.screenGraphics.setColor(11796732);
                GameState.screenGraphics.drawLine(0, 200, 239, 200);
                GameState.currentFont.setPalette(0);
                // The highlight bar sits behind the first option's line (y 168) when promptChoice
                // is true and behind the second (y 186) otherwise.
                int choiceY = 168;
                if (!GameState.promptChoice) {
                    choiceY = 186;
                }
                GameState.screenGraphics.setColor(16711680);
                GameState.screenGraphics.fillRect(0, choiceY - 8, 240, 16);
                GameState.hudFont.drawText(GameState.promptTitle, 2, 134, Graphics.TOP | Graphics.LEFT);
                GameState.hudFont.drawText(GameState.promptYes, 2, 168, Graphics.VCENTER | Graphics.LEFT);
                GameState.hudFont.drawText(GameState.promptNo, 2, 186, Graphics.VCENTER | Graphics.LEFT);
                GameState.hudFont.setPalette(0);
            }
            return true;
        }
        // Race result: with raceState non-zero the timer drops by 125 unless it is exactly 5000. A
        // skip input first jumps boxStep to 32 when raceState is positive; after that, or for a
        // negative state, it sets raceTime -1 and boxStep 63.
        if (GameState.raceState != 0) {
            if (GameState.raceTime != 5000) {
                GameState.raceTime -= 125;
                if ((GameState.actionInput & 0x810000) != 0) {
                    if (GameState.raceState > 0 && GameState.boxStep < 32) {
                        GameState.boxStep = 32;
                    } else {
                        GameState.raceTime = -1;
                        GameState.boxStep = 63;
                    }
                    GameState.clearInput();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the closing transition: a window shrinking with boxStep over a
     * banner with the player and a message.
     */
    static void drawFallingScreen() {
        if (GameState.boxStep < 0) {
            GameState.boxStep = 0;
        }
        // The window shrinks linearly with boxStep and reaches 0 at boxStep 27. Example: boxStep
        // 10 gives width 240 - 90 = 150 and height 276 - 103 = 173, placed at left 45 and top 18 +
        // 51 = 69.
        int width = 0 > 240 - 240 * GameState.boxStep * 3 / 80 ? 0
                : 240 - 240 * GameState.boxStep * 3 / 80;
        int height = 0 > 276 - 276 * GameState.boxStep * 3 / 80 ? 0
                : 276 - 276 * GameState.boxStep * 3 / 80;
        int left = 0 + (240 - width) / 2;
        int top = 18 + (276 - height) / 2;
        int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
        int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        // The fills black out everything around the window; the window itself keeps whatever was
        // drawn there before.
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 18, 240, top - 18);
        GameState.screenGraphics.fillRect(0, top, left, height);
        GameState.screenGraphics.fillRect(left + width, top, 240 - left - width, height);
        GameState.screenGraphics.fillRect(0, top + height, 240, 276);
        GameState.screenGraphics.fillRect(0, 0, 240, 18);
        GameState.screenGraphics.fillRect(0, 294, 240, 26);
        // A banner from y 97 to 139 drawn in 3-pixel columns of grey, each component rising from 0
        // at the left to 148 at the right (150 * 237 / 240).
        for (int x = 0; x < 240; x += 3) {
            GameState.screenGraphics.setColor(150 * x / 240, 150 * x / 240, 150 * x / 240);
            GameState.screenGraphics.fillRect(x, 97, 3, 43);
        }
        GameState.screenGraphics.setColor(200, 200, 200);
        GameState.screenGraphics.drawLine(0, 97, 240, 97);
        GameState.screenGraphics.setColor(0, 0, 0);
        GameState.screenGraphics.drawLine(0, 140, 240, 140);
        // The player appears over the banner: frame 0 of sprite sheet 13 two pixels below the
        // player's screen position, then the player itself.
        if (GameState.player != null) {
            GameState.sprites[13].drawSprite(0, (GameState.player.x >> 8) + GameState.viewOffsetX,
                    (GameState.player.y >> 8) + GameState.viewOffsetY + 2, 0);
            GameState.player.draw(false);
        }
        GameState.textFont.drawText(GameState.getText(105), 120, 119, Graphics.VCENTER | Graphics.HCENTER);
        clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
        clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
        clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, 240, 36);
        GameState.screenGraphics.fillRect(0, 294, 240, 26);
        GameState.drawSoftKeys(GameState.screenGraphics, -1, 84, -1);
    }

    /**
     * Draws the red banner with two animated sprites and a message.
     */
    static void drawFinalStageScreen() {
        // Same banner shape as drawFallingScreen in a red gradient: the first component falls from
        // 146 to 2 (255 - (109 + 146 * i / 240)) while the other two rise from 10 to 39.
        for (int i = 0; i < 240; i += 3) {
            GameState.screenGraphics.setColor(255 - (109 + 146 * i / 240), 10 + 30 * i / 240,
                    10 + 30 * i / 240);
            GameState.screenGraphics.fillRect(i, 97, 3, 43);
        }
        GameState.screenGraphics.setColor(255, 100, 100);
        GameState.screenGraphics.drawLine(0, 97, 240, 97);
        GameState.screenGraphics.setColor(35, 0, 0);
        GameState.screenGraphics.drawLine(0, 140, 240, 140);
        // The frame advances by 3 every fourth animTick, modulo group 4's frame count; both
        // sprites share it.
        int frame = ((int) GameState.animTick >> 2) * 3 % GameState.sprites[16].getGroupSize(4);
        GameState.sprites[16].drawPart(4, frame, 45, 124, 0);
        GameState.sprites[16].drawPart(4, frame, 195, 124, 0);
        GameState.textFont.setPalette(3);
        GameState.textFont.drawText(GameState.getText(106), 120, 119, Graphics.VCENTER | Graphics.HCENTER);
        GameState.textFont.setPalette(0);
        int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
        int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, 240, 36);
        GameState.screenGraphics.fillRect(0, 294, 240, 26);
        GameState.drawSoftKeys(GameState.screenGraphics, -1, 84, -1);
    }

    /**
     * Scrolls the message box text by one page, or closes the box when the
     * text is finished (or when skipping). Returns true when the box closed.
     */
    private static boolean advanceText(boolean skip, boolean checkOnly) {
        boolean morePages = false;
        if (!skip) {
            // lineBreaks[0] is taken as the number of wrapped lines, four per page. Example: 10
            // lines give pages starting at 0, 4 and 8; from 8, 8 + 4 is not below 10, so the next
            // call closes.
            morePages = GameState.messageLine + 4 < GameState.lineBreaks[0];
        }
        if (!skip && morePages) {
            GameState.messageLine += 4;
        } else {
            // The checkOnly caller only asks whether the text is finished, and nothing is cleared.
            if (checkOnly) {
                return true;
            }
            // Clearing wrappedText to null makes updateMessageBox re-wrap the next message even
            // when it is the same String object.
            GameState.messageText = "";
            GameState.messageLine = 0;
            GameState.wrappedText = null;
            // Away from screen 5 closing only clears the text.
            if (GameState.screenId != 5) {
                return true;
            }
            // In a cutscene the script moves on. If it has ended, the cutscene and script flags
            // are cleared, everything is marked for repaint and the box closed; if the next op
            // opened another message, false is returned and the caller shows it.
            if (GameState.inCutscene) {
                if (advanceScript()) {
                    GameState.inCutscene = false;
                    GameState.scriptRunning = false;
                    GameState.repaintFlags = -1;
                    Game.closeBox();
                    return true;
                }
            } else {
                GameState.repaintFlags = -1;
                Game.closeBox();
                // Outside a cutscene the box always closes, but false is returned for mission
                // types 20 and 21 when a further mission step exists and this is not a skip.
                if (skip || GameState.missionIndex < 0
                        || GameState.missionStep + 1 >= GameState.missionData[GameState.missionIndex].length
                        || GameState.missionType != 20 && GameState.missionType != 21) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Renders one layer in two passes over its circular slot list. The first pass updates each
     * actor's animation and screen position and, when visible or flagged 0x40000000, collects its
     * screen cells with group numbers 0, 1, ... in list order; the second pass renders. A head of
     * 0 means the layer is empty, since slot 0 is never handed out.
     */
    static void drawLayer(int layer) {
        int head;
        if ((head = GameState.layerHeads[layer]) == 0) {
            return;
        }
        int slot = head;
        GameState.rowCount = 0;
        int group = 0;

        do {
            Actor actor;
            // attrs[14] holds the wanted animation, and it is only reapplied when it changed.
            if ((actor = GameState.slotActors[slot]).sprite.animIndex != actor.attrs[14]) {
                actor.sprite.setAnimation(actor.attrs[14]);
                actor.syncFrame();
            }
            actor.sprite.x = (actor.x >> 8) + GameState.viewOffsetX;
            actor.sprite.y = (actor.y >> 8) + GameState.viewOffsetY;
            int bounds[] = actor.sprite.computeBounds();
            // The player's cells are collected only outside a level and with flag 0x100 clear,
            // which matches when the second pass renders the player.
            if (isVisible(actor) || (actor.flags & 0x40000000) != 0) {
                if (actor == GameState.player) {
                    if ((GameState.player.flags & 0x100) == 0 && !GameState.inLevel) {
                        GameState.collectCells(bounds, actor.y >> 8, group++, false, actor.attrs[6]);
                    }
                } else {
                    GameState.collectCellsLimited(bounds, actor.y >> 8, group++);
                }
            }
        } while ((slot = GameState.slotLinks[slot] & 0xff) != head);
        int drawSlot = head;
        // Any exception in the render pass is caught and ends that pass; the charge handling below
        // still runs.
        try {
            do {
                Actor actor;
                // In layer 1 of a level, with the cooldown at 0, the player's charge at
                // chargeNeeded or more, charges left and input 0x4020 not set, each other actor is
                // rendered between prepareInteraction and interactWith.
                if ((actor = GameState.slotActors[drawSlot]) != GameState.player
                        && GameState.inLevel
                        && GameState.actionCooldown == 0
                        && GameState.player.charge >= GameState.chargeNeeded
                        && layer == 1
                        && (GameState.actionInput & 0x4020) == 0
                        && !GameState.outOfCharges) {
                    GameState.prepareInteraction();
                    actor.render();
                    GameState.interactWith(actor);
                } else if (actor != GameState.player
                        || (GameState.player.flags & 0x100) == 0 && !GameState.inLevel) {
                    // Otherwise other actors always render, and the player only outside a level
                    // with flag 0x100 clear.
                    actor.render();
                }
            } while ((drawSlot = GameState.slotLinks[drawSlot] & 0xff) != head);
        } catch (Exception exception) {
        }
        // Input 0x4020 with a full charge spends one charge: the charge resets, using the last one
        // sets outOfCharges, flashTimer becomes 16, the player stops and repaint bit 4 is set.
        if (GameState.inLevel && layer == 1 && GameState.actionCooldown == 0
                && (GameState.inputBits & 0x4020) != 0
                && !GameState.outOfCharges
                && GameState.player.charge >= GameState.chargeNeeded) {
            GameState.charges--;
            GameState.player.charge = 0;
            if (GameState.charges == 0) {
                GameState.outOfCharges = true;
            }
            GameState.flashTimer = 16;
            GameState.player.vx = 0;
            GameState.player.vy = 0;
            GameState.repaintFlags |= 4;
        }
    }

    /**
     * Drops the slot tables; linkSlot and the other slot methods need them again before use.
     */
    static void clearLists() {
        GameState.slotLinks = null;
        GameState.slotActors = null;
    }

    /**
     * Takes a free slot for the actor and inserts it in draw order into the
     * circular list of the given layer. Each link holds prev << 8 | next.
     */
    static byte linkSlot(byte layer, Actor actor) {
        // A free head of 0 means no slot is left; 0 is returned, which freeSlot ignores and which
        // updateAI treats as not linked (it skips attrs[9] == 0).
        if (GameState.freeSlotHead == 0) {
            return 0;
        }
        int slot = GameState.freeSlotHead;
        // Free slots are chained through slotLinks itself: a free slot's link holds the next free
        // slot, and 0 ends the chain.
        GameState.freeSlotHead = GameState.slotLinks[slot];
        GameState.slotActors[slot] = actor;
        int head;
        if ((head = GameState.layerHeads[layer]) != 0) {
            int cursor = head;
            // The scan stops at the first actor the new one isBefore. If there is none, cursor
            // comes back round to head and the new slot goes just before head, which is the tail;
            // inserting before head itself also makes the new slot the head.
            do {
                if (actor.isBefore(GameState.slotActors[cursor])) {
                    if (cursor == head) {
                        GameState.layerHeads[layer] = slot;
                    }
                    break;
                }
            } while ((cursor = GameState.slotLinks[cursor] & 0xff) != head);
            // Each link is prev << 8 | next, so these three writes splice the slot between cursor's
            // predecessor and cursor.
            int prev = GameState.slotLinks[cursor] >>> 8;
            GameState.slotLinks[prev] = GameState.slotLinks[prev] & 0xff00 | slot;
            GameState.slotLinks[cursor] = slot << 8 | GameState.slotLinks[cursor] & 0xff;
            // Example: ring 3 and 5 with head 3, inserting slot 7 before 5: prev = 3, slot 3's
            // next becomes 7, slot 5's prev becomes 7 and slot 7 gets 3 << 8 | 5.
            GameState.slotLinks[slot] = prev << 8 | cursor;
        } else {
            // An empty layer gets a one-slot ring that points to itself in both directions.
            GameState.layerHeads[layer] = slot;
            GameState.slotLinks[slot] = slot << 8 | slot;
        }
        return (byte) slot;
    }

    /**
     * Restores draw order for one slot after its actor moved, relying on the rest of the ring
     * being sorted: it walks backward while the actor isBefore its predecessor, or forward while
     * it is not before its successor, then splices the slot in there. It returns at once when prev
     * equals next, which holds for rings of one or two slots.
     */
    static void relinkSlot(byte layer, byte slot) {
        int link;
        int next = (link = GameState.slotLinks[slot]) & 0xff;
        int prev;
        if ((prev = link >>> 8) == next) {
            return;
        }
        int head = GameState.layerHeads[layer];
        // Backward move: unlink, then step prev back while the actor stays before it. Reaching the
        // head makes this slot the new head, and the insert point becomes the slot before the old
        // head, the tail.
        if (slot != head && GameState.slotActors[slot].isBefore(GameState.slotActors[prev])) {
            GameState.slotLinks[prev] = GameState.slotLinks[prev] & 0xff00 | next;
            GameState.slotLinks[next] = prev << 8 | GameState.slotLinks[next] & 0xff;
            for (; GameState.slotActors[slot].isBefore(GameState.slotActors[prev]); prev = GameState.slotLinks[prev] >>> 8) {
                if (prev == head) {
                    GameState.layerHeads[layer] = slot;
                    prev = GameState.slotLinks[prev] >>> 8;
                    break;
                }
            }
            // The slot is spliced in directly after prev.
            int after = GameState.slotLinks[prev] & 0xff;
            GameState.slotLinks[prev] = GameState.slotLinks[prev] & 0xff00 | slot;
            GameState.slotLinks[after] = slot << 8 | GameState.slotLinks[after] & 0xff;
            GameState.slotLinks[slot] = prev << 8 | after;
            return;
        }
        // Forward move, not for the last slot (whose next is head): unlink, hand the head role to
        // next if this slot was head, then step forward to the first actor this one isBefore, or
        // round to head, and insert before it.
        if (next != head && !GameState.slotActors[slot].isBefore(GameState.slotActors[next])) {
            GameState.slotLinks[prev] = GameState.slotLinks[prev] & 0xff00 | next;
            GameState.slotLinks[next] = prev << 8 | GameState.slotLinks[next] & 0xff;
            if (slot == GameState.layerHeads[layer]) {
                GameState.layerHeads[layer] = next;
                head = next;
            }
            while (!GameState.slotActors[slot].isBefore(GameState.slotActors[next])
                    && (next = GameState.slotLinks[next] & 0xff) != head) {
            }
            int before = GameState.slotLinks[next] >>> 8;
            GameState.slotLinks[before] = GameState.slotLinks[before] & 0xff00 | slot;
            GameState.slotLinks[next] = slot << 8 | GameState.slotLinks[next] & 0xff;
            GameState.slotLinks[slot] = before << 8 | next;
        }
    }

    /**
     * Unlinks a slot from its layer ring and pushes it on the free chain. A layer below 0 and slot
     * 0 both mean not linked, and the call does nothing.
     */
    static void freeSlot(byte layer, byte slot) {
        if (layer < 0) {
            return;
        }
        if (slot == 0) {
            return;
        }
        int link = GameState.slotLinks[slot];
        int next = link & 0xff;
        int prev = link >>> 8;
        // A slot that is its own predecessor is the only member, so the layer becomes empty.
        if (prev == slot) {
            GameState.layerHeads[layer] = 0;
        } else {
            GameState.slotLinks[prev] = GameState.slotLinks[prev] & 0xff00 | next;
            GameState.slotLinks[next] = prev << 8 | GameState.slotLinks[next] & 0xff;
            if (slot == GameState.layerHeads[layer]) {
                GameState.layerHeads[layer] = next;
            }
        }
        GameState.slotLinks[slot] = GameState.freeSlotHead;
        GameState.freeSlotHead = slot;
    }

    /**
     * Per-tick actor bookkeeping: counts police, removes actors that are too
     * far away or whose area is no longer active, and re-sorts draw order.
     */
    static void updateAI() {
        GameState.policeVisible = false;
        // despawnTimer drops 125 per call and removal is checked only once it is 0 or below, after
        // which it is reset to 300; starting from 300 that is every third call (175, 50, then
        // -75).
        GameState.despawnTimer -= 125;
        GameState.policeCounts[0] = 0;
        GameState.policeCounts[1] = 0;
        GameState.targetActor = null;
        // All five lists are walked; next is read first because removeActor unlinks the current
        // actor.
        for (int list = 0; list < 5; list++) {
            Actor next;
            for (Actor actor = GameState.actorLists[list]; actor != null; actor = next) {
                next = actor.next;
                // attrs[10] is the layer passed to relinkSlot below; actors with -1 there are not
                // ticked.
                if (actor.attrs[10] != -1) {
                    actor.tick();
                }
                // Actors with flag 0x20, other than attrs[0] 5 and 3, are counted in policeCounts
                // (index 0 for attrs[0] == 8, index 1 otherwise) unless noPolice or hidden is set;
                // policeVisible records whether any is on screen.
                if ((actor.flags & 0x20) != 0
                        && actor.attrs[0] != 5
                        && actor.attrs[0] != 3
                        && !GameState.noPolice
                        && !GameState.hidden) {
                    GameState.policeCounts[actor.attrs[0] == 8 ? 0 : 1]++;
                    if (isVisible(actor)) {
                        GameState.policeVisible = true;
                    }
                }
                // Never removed here: anything on the calls between checks, attrs[0] == 0, actors
                // with stats[1] above 0 and stats[0] at or below 0, flag 0x800, attrs[6] 3 or 4,
                // and flag 0x800000.
                if (GameState.despawnTimer > 0
                        || actor.attrs[0] == 0
                        || actor.stats[1] > 0
                        && actor.stats[0] <= 0
                        || (actor.flags & 0x800) != 0
                        || actor.attrs[6] == 3
                        || actor.attrs[6] == 4
                        || (actor.flags & 0x800000) != 0) {
                    continue;
                }
                // Actors not spawned from a table (spawnId -1) are removed when farther than
                // despawnRange[list], measured as a squared pixel distance in a level or by
                // player.distanceTo otherwise.
                if (actor.spawnId == -1) {
                    int dist;
                    if (GameState.inLevel) {
                        // In a level the distance is taken from the view's far corner (camX +
                        // 61440, camY + 70656), in pixels and squared.
                        int dx = actor.x - (GameState.camX + 61440) >> 8;
                        int dy = actor.y - (GameState.camY + 70656) >> 8;
                        dist = dx * dx + dy * dy;
                    } else {
                        dist = GameState.player.distanceTo(actor);
                    }
                    if (dist > GameState.despawnRange[list]) {
                        removeActor(list, actor);
                    }
                    continue;
                }
                // Table-spawned actors (spawnFromTable puts the area in bits 16 and up) stay while
                // that area is one of the four activeAreas.
                int area = actor.spawnId >> 16;
                boolean areaActive = false;
                for (int k = 0; !areaActive && k < 4; k++) {
                    if (GameState.activeAreas[k] == area) {
                        areaActive = true;
                    }
                }
                if (!areaActive) {
                    removeActor(list, actor);
                }
            }
        }

        // A second pass re-sorts every linked actor's draw slot after all actors have been ticked.
        for (int list = 0; list < 5; list++) {
            Actor next;
            for (Actor actor = GameState.actorLists[list]; actor != null; actor = next) {
                next = actor.next;
                if (actor.attrs[9] != 0) {
                    relinkSlot(actor.attrs[10], actor.attrs[9]);
                }
            }
        }

        if (GameState.despawnTimer <= 0) {
            GameState.despawnTimer = 300;
        }
    }

    /**
     * Returns the actors of all five lists to the pool through removeActor, reading next first
     * since removal rewires the links, then empties each list head.
     */
    static void clearActorsAll(boolean includePlayer) {
        for (int list = 0; list < 5; list++) {
            Actor nextActor = GameState.actorLists[list];
            do {
                if (nextActor == null) {
                    break;
                }
                Actor actor = nextActor;
                nextActor = nextActor.next;
                // With includePlayer false, the player stays but the list head is still cleared.
                if (includePlayer || actor != GameState.player) {
                    removeActor(list, actor);
                }
            } while (true);
            GameState.actorLists[list] = null;
        }
    }

    /**
     * Takes the last actor of the pool and pushes it onto the front of the list; returns null when
     * the pool is empty. layerCounts counts the actors in each list.
     */
    static Actor spawnActor(int list) {
        if (GameState.poolSize <= 0) {
            return null;
        }
        GameState.poolSize--;
        GameState.layerCounts[list]++;
        Actor actor = GameState.actorPool[GameState.poolSize];
        // The pool entry is cleared so the array only holds actors that are not in use.
        GameState.actorPool[GameState.poolSize] = null;
        actor.next = GameState.actorLists[list];
        GameState.actorLists[list] = actor;
        if (actor.next != null) {
            actor.next.prev = actor;
        }
        return actor;
    }

    /**
     * Unlinks the actor from the given list, clears every global reference to it (focus falls back
     * to the player), releases it and returns it to the pool. The list passed must be the actor's
     * own, since only that head is checked.
     */
    static void removeActor(int list, Actor actor) {
        if (actor == GameState.lockedTarget) {
            GameState.lockedTarget = null;
        }
        if (actor == GameState.mountedActor) {
            GameState.mountedActor = null;
        }
        if (actor == GameState.targetActor) {
            GameState.targetActor = null;
        }
        if (actor == GameState.missionTarget) {
            GameState.missionTarget = null;
        }
        if (actor == GameState.focusActor) {
            GameState.focusActor = GameState.player;
        }
        if (actor == GameState.actorLists[list]) {
            GameState.actorLists[list] = actor.next;
            if (GameState.actorLists[list] != null) {
                GameState.actorLists[list].prev = null;
            }
        } else {
            if (actor.prev != null) {
                actor.prev.next = actor.next;
            }
            if (actor.next != null) {
                actor.next.prev = actor.prev;
            }
        }
        actor.release();
        GameState.layerCounts[list]--;
        GameState.actorPool[GameState.poolSize] = actor;
        GameState.poolSize++;
    }

    /**
     * Picks the target for the source actor among the actors in the facing
     * sector, preferring police, mission actors and special actors by tier.
     */
    static Actor chooseTarget(Actor source, int unused, int maxDist) {
        Actor target = null;
        // Only candidates closer than maxDist are taken. tier ranks the current choice, and higher
        // tiers are kept over nearer lower-tier ones.
        int best = maxDist;
        int tier = 0;
        byte facing = source.attrs[1];
        int sector;
        // The sector for a source with attrs[0] == 3 is facing % 15, and input 0x4020 then sets
        // the player's attrs[5] to 6; for any other source it is the player's dirIndex times 4.
        if (source.attrs[0] == 3) {
            if ((GameState.inputBits & 0x4020) != 0) {
                GameState.player.attrs[5] = 6;
            }
            sector = facing % 15;
        } else {
            sector = GameState.player.dirIndex() << 2;
        }
        // List 2 is searched before list 3, and a target found in list 2 is returned before list 3
        // is looked at.
        for (int list = 2; list != 4; list++) {
            for (Actor candidate = GameState.actorLists[list]; candidate != null; candidate = candidate.next) {
                // Candidates must be alive (stats[0] above 0), not attrs[0] 10, and without flag
                // 0x40000000.
                if (candidate.stats[0] > 0 && candidate.attrs[0] != 10 && (candidate.flags & 0x40000000) == 0) {
                    int candidateFlags = candidate.flags;
                    // The player never targets attrs[6] 2, 3 or 4 or flag 0x800000. With no wanted
                    // level, a candidate with flag 0x20 is only considered while nothing is chosen
                    // yet or the current choice also has 0x20.
                    if ((source != GameState.player
                            || candidate.attrs[6] != 3 && candidate.attrs[6] != 4 && candidate.attrs[6] != 2 && (candidate.flags & 0x800000) == 0)
                            && (GameState.wantedLevel != 0 || (candidateFlags & 0x20) == 0 || target == null || (target.flags & 0x20) != 0)) {
                        // The labelled blocks form a ladder: tier t from 1 to 3 starts at rule t
                        // and tries the later rules in turn, and a passing rule jumps to accept.
                        // Rule 1: attrs[6] above 7, without 0x20 when faction is 1, and in mission
                        // type 2 only while the mission target has full health. Rule 2: 0x20
                        // without 0x800 when faction is 0. Rule 3: 0x800 without 0x1000 in mission
                        // type 1. Tier 0 accepts at once, except 0x20 actors when faction is 1,
                        // which start at rule 1.
                        accept: {
                            tier4: {
                                tier3: {
                                    tier2: {
                                        switch (tier) {
                                            case 0:
                                                if (GameState.faction == 1 && (candidateFlags & 0x20) != 0) {
                                                    break;
                                                }
                                                break accept;
                                            case 1:
                                                break;
                                            case 2:
                                                break tier2;
                                            case 3:
                                                break tier3;
                                            case 4:
                                                break tier4;
                                            default:
                                                continue;
                                        }
                                        if (candidate.attrs[6] > 7 && (GameState.faction != 1 || (candidateFlags & 0x20) == 0)
                                                && (GameState.missionType != 2
                                                        || GameState.missionTarget.stats[0] == GameState.missionTarget.stats[1])) {
                                            break accept;
                                        }
                                    }
                                    if ((candidateFlags & 0x20) != 0 && (candidateFlags & 0x800) == 0 && GameState.faction == 0) {
                                        break accept;
                                    }
                                }
                                if ((candidateFlags & 0x800) != 0 && (candidateFlags & 0x1000) == 0 && GameState.missionType == 1) {
                                    break accept;
                                }
                            }
                            // Past the last rule a candidate survives only with flag 0x20000 at
                            // tier 4; anything else is skipped.
                            if ((candidateFlags & 0x20000) == 0 || tier != 4) {
                                continue;
                            }
                        }
                        int dist;
                        // An accepted candidate must lie in the sector and be closer to the player
                        // (not to source) than maxDist and than zero distance. It replaces the
                        // choice when nearer than best, when the current choice has 0x20 with no
                        // wanted level, or when it has attrs[6] above 7 and tier is 0.
                        if (inDirection(source, candidate, sector) && (dist = candidate.distanceTo(GameState.player)) > 0 && dist < maxDist
                                && (dist < best
                                        || target != null && (target.flags & 0x20) != 0 && GameState.wantedLevel == 0
                                        || candidate.attrs[6] > 7 && tier < 1)) {
                            // The tier rises with the kind taken: 0x20 with a wanted level sets 2,
                            // flag 0x800 sets 3, attrs[6] above 7 sets 1. A candidate of a kind
                            // ranked below the current tier, or farther than best, is skipped;
                            // other kinds keep the tier.
                            if (GameState.wantedLevel != 0 && (candidateFlags & 0x20) != 0) {
                                if (tier > 2 || dist > best) {
                                    continue;
                                }
                                tier = 2;
                            } else if ((candidateFlags & 0x800) != 0) {
                                if (tier > 3 || dist > best) {
                                    continue;
                                }
                                tier = 3;
                            } else if (candidate.attrs[6] > 7) {
                                if (tier > 1 || dist > best) {
                                    continue;
                                }
                                tier = 1;
                            }
                            best = dist;
                            target = candidate;
                        }
                    }
                }
            }

            if (target != null) {
                return target;
            }
        }

        // Reached only when neither list gave a target, so a live lockedTarget inside the sector
        // is returned in that case.
        if (GameState.lockedTarget != null
                && GameState.lockedTarget.stats[0] > 0
                && inDirection(source, GameState.lockedTarget, sector)
                && (target == null || target.distanceTo(GameState.player) > GameState.lockedTarget
                        .distanceTo(GameState.player))) {
            return GameState.lockedTarget;
        }
        return target;
    }

    /**
     * Is the other actor in the given one of 16 direction sectors?
     */
    static boolean inDirection(Actor actor, Actor other, int sector) {
        // dx, dy are in world units with y growing down the screen. Each sector is a half-plane
        // through the actor: 0 is dx > 0, 4 is dy < 0, 8 is dx < 0, 12 is dy > 0, and the sectors
        // between use slopes 2, 1 and 1/2. Example: sector 2 accepts dy < dx, the half-plane above
        // and right of the diagonal. Values outside 0 to 15 give false.
        int dx = other.x - actor.x;
        int dy = other.y - actor.y;
        switch (sector) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < dx << 1) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (dy << 1 < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
                break;
            case 5:
                if (dy << 1 < -dx) {
                    return true;
                }
                break;
            case 6:
                if (dy < -dx) {
                    return true;
                }
                break;
            case 7:
                if (dy < -2 * dx) {
                    return true;
                }
                break;
            case 8:
                if (dx < 0) {
                    return true;
                }
                break;
            case 9:
                if (dy > dx << 1) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (dy << 1 > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (dy << 1 > -dx) {
                    return true;
                }
                break;
            case 14:
                if (dy > -dx) {
                    return true;
                }
                break;
            case 15:
                if (dy > 2 * -dx) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Nearest live vehicle to the player, by squared distance minus the
     * squared half size.
     */
    static Actor nearestCar(int unused1, int unused2) {
        Actor car = GameState.actorLists[3];
        Actor nearest = null;
        // The starting best of 11664 (108 squared) means only cars scoring below it can be chosen;
        // null is returned when none does.
        int bestScore = 11664;
        for (; car != null; car = car.next) {
            // Cars with flag 4 or no health left are skipped.
            if ((car.flags & 4) == 0 && car.stats[0] > 0) {
                int dist = car.distanceTo(GameState.player);
                // The score is the distance minus half of size[2] in pixels, squared, so a larger
                // car counts as nearer. Example: distance 5000 and size[2] 10240 give half 20 and
                // score 5000 - 400 = 4600.
                int halfSize = car.size[2] / 2 >> 8;
                int score;
                if ((score = dist - halfSize * halfSize) < bestScore) {
                    bestScore = score;
                    nearest = car;
                }
            }
        }
        return nearest;
    }

    /**
     * With roll = random(0, 2), facing 0 gives slot 2 * roll + 1, facing 4 gives roll, facing 8
     * gives 2 * roll and facing 12 gives roll + 2. For rolls 0 and 1 these are slots {1, 3}, {0,
     * 1}, {0, 2} and {2, 3}; opposite facings pick disjoint pairs.
     */
    private static int pickAreaSlot() {
        int roll = GameState.random(0, 2);
        switch (GameState.player.attrs[1] >> 2 << 2) {
            case 0:
                return (roll << 1) + 1;
            case 4:
                return roll;
            case 8:
                return roll << 1;
            case 12:
                return roll + 2;
            default:
                return roll;
        }
    }

    /**
     * Makes one attempt to add a pedestrian to list 2 while below maxPeds: choose an active area
     * slot and its spawn set (falling back to defaultSpawnSet), scan spawn points from a random
     * start for one off screen and within range, set the walker up and drop it again if its spot
     * is taken.
     */
    static boolean spawnWalker() {
        int room;
        if ((room = GameState.maxPeds - GameState.layerCounts[2]) > 0) {
            int tries = 0;
            int areaSlot = pickAreaSlot();
            int spawnSet = GameState.areaSpawnSets[areaSlot];
            if (GameState.spawnPoints[spawnSet] == null) {
                spawnSet = GameState.defaultSpawnSet;
                if (GameState.spawnPoints[spawnSet] == null) {
                    return false;
                }
            }
            int originX = GameState.areaX[GameState.activeAreas[areaSlot]] << 8;
            int originY = GameState.areaY[GameState.activeAreas[areaSlot]] << 8;
            int pointCount;
            // Each spawn point takes 5 entries of spawnPoints[spawnSet]; an empty set ends the
            // attempt.
            if ((pointCount = GameState.spawnPoints[spawnSet].length / 5) == 0) {
                return false;
            }
            int point = GameState.random(0, pointCount);
            int px;
            int py;
            int dist;
            // Look for a spawn point off screen but within range.
            do {
                // point is incremented before use, so the scan begins at the point after the
                // random one and wraps round.
                point++;
                point %= pointCount;
                px = Actor.spawnX(spawnSet, point) + originX;
                py = Actor.spawnY(spawnSet, point) + originY;
                if (GameState.inLevel) {
                    int dx = (px >> 8) - (GameState.camX + 61440 >> 8);
                    int dy = (py >> 8) - (GameState.camY + 70656 >> 8);
                    dist = dx * dx + dy * dy;
                } else {
                    dist = GameState.player.distanceSqTo(px, py);
                }
            } while (tries++ < pointCount && (inView(px - 3072, py - 6144) || inView(px + 3072, py) || dist < 0
                    || dist > GameState.despawnRange[2] << 4));
            if (tries >= pointCount) {
                return false;
            }

            int pointX = Actor.spawnX(spawnSet, point) + originX;
            int pointY = Actor.spawnY(spawnSet, point) + originY;
            // A police walker is made only after progress 5 with walkers present, and either with
            // police pressure while police are at most policeRatio percent of walkers, or in area
            // 31 with fewer than 3 police. Example: 2 police among 20 walkers is 10 percent.
            boolean police = GameState.progress > 5
                    && GameState.layerCounts[2] != 0
                    && (GameState.policePressure > 0
                            && GameState.policeCounts[0] * 100 / GameState.layerCounts[2] <= GameState.policeRatio
                            || GameState.activeAreas[areaSlot] == 31 && GameState.policeCounts[0] < 3);
            // A random offset of -768 to 1024 world units, about -3 to 4 pixels, scatters walkers
            // around the point.
            int spawnX = pointX + GameState.random(-768, 1024);
            int spawnY = pointY + GameState.random(-768, 1024);
            Actor ped;
            spawnInto(ped = spawnActor(2), spawnX, spawnY, police, -1);
            ped.placeAt(spawnSet, point);
            ped.setDirection(GameState.random(0, 4) << 2);
            ped.prepare();
            // The walker stays when it is neither blocked nor touching a car in list 3; otherwise
            // it is removed again at once.
            if (!ped.blocked(false) && !ped.hitsList(GameState.actorLists[3], true, false)) {
                return false;
            }
            removeActor(2, ped);
            return false;
        }
        return false;
    }

    /**
     * Sets up a list-2 walker: sprite set 8 or 9 on sheet 4 by default, set 2 for police, or with
     * a 30 percent chance set random(0, 2) on sheet 5 at half health. It then fills the weapon
     * index attrs[3] and attrs[8].
     */
    static void spawnInto(Actor actor, int x, int y, boolean police, int unused) {
        boolean halfHealth = false;
        int sheet = 4;
        int set = GameState.random(0, 100) < 50 ? 9 : 8;
        if (police) {
            set = 2;
        } else if (GameState.random(0, 100) < 30) {
            set = GameState.random(0, 2);
            sheet = 5;
            halfHealth = true;
        }
        int health = GameState.pedHealth[set] / (halfHealth ? 2 : 1);
        actor.setup((byte) 8, x >> 8, y >> 8, GameState.sprites[sheet], set, (byte) 1, 2, health, 85, 35, -1);
        if (!police) {
            actor.setAnimOffset(GameState.random(1, GameState.sprites[4].frameCount >> 1));
        }
        // The police weapon follows the wanted level: below 3 gives 1, exactly 3 gives 2, above
        // gives 3, and attrs[8] is one less.
        if (police) {
            actor.flags |= 0x20;
            if (GameState.wantedLevel < 3) {
                actor.attrs[3] = 1;
            } else if (GameState.wantedLevel == 3) {
                actor.attrs[3] = 2;
            } else {
                actor.attrs[3] = 3;
            }
            actor.attrs[8] = (byte) (actor.attrs[3] - 1);
            return;
        }
        // Sheet-5 walkers carry weapon 0, get attrs[8] = random(6, 8) with a 25 percent chance,
        // and flag 0x80000000.
        if (halfHealth) {
            actor.attrs[3] = 0;
            if (GameState.random(0, 100) < 25) {
                actor.attrs[8] = (byte) GameState.random(6, 8);
            }
            actor.flags |= 0x80000000;
            return;
        }
        int roll = GameState.random(0, 100);
        byte weapon = 0;
        // spawnCounter rises on every ordinary walker. From the 20th on, while flag 1 is set in
        // missionFlags during a mission or in worldFlags and faction is 0, the walker gets weapon
        // 3, flag 0x20000 and random(300, 500) cash in stats[6], which refreshPrices and
        // handleCommand 265 use; the counter then restarts.
        if (++GameState.spawnCounter >= 20
                && (GameState.missionIndex >= 0 && GameState.missionFlags[1] == 1 || GameState.worldFlags[1] == 1)
                && GameState.faction == 0) {
            weapon = 3;
            actor.flags |= 0x20000;
            GameState.spawnCounter = 0;
            actor.stats[6] = (short) GameState.random(300, 500);
        } else {
            actor.flags &= ~0x20000;
            // Otherwise aggressionTable is indexed by aggression scaled from 0..100 onto the table
            // length. A roll below that entry makes the walker engage the player with code 9, and
            // the reroll starting at weaponOdds[0] always ends above weapon 0.
            if (roll < GameState.aggressionTable[GameState.aggression * GameState.aggressionTable.length / 100]) {
                actor.engage((byte) 9, GameState.player);
                roll = GameState.random(GameState.weaponOdds[0], 100);
            }
            // Weighted pick: weaponOdds are subtracted in turn until the roll goes negative, then
            // weapon steps back one. Example: odds 60, 30, 10 and roll 75 go 15, then -15, ending
            // at 2 and stepping back to 1.
            while (roll >= 0) {
                roll -= GameState.weaponOdds[weapon];
                weapon++;
            }
            if (weapon > 0) {
                weapon--;
            }
        }
        // attrs[3] is set to 1 for these walkers. The pick reaches the actor only through attrs[8]
        // = weapon - 1, in 25 * 20 = 5 percent of cases; another 20 percent get random(6, 8), and
        // the rest keep attrs[8] as setup left it.
        actor.attrs[3] = 1;
        if (GameState.random(0, 100) < 25) {
            if (GameState.random(0, 100) < 20) {
                actor.attrs[8] = (byte) (weapon - 1);
                return;
            }
            actor.attrs[8] = (byte) GameState.random(6, 8);
        }
    }

    /**
     * Makes one attempt to add a moving car to list 3 while below maxCars: take the road node of a
     * chosen area nearest to the player (or to the view corner in a level), choose a car type,
     * then try the node's door sides until the car fits. Returns true when it gave up after
     * choosing a node, false when a car was placed or there was no data.
     */
    static boolean spawnCar() {
        int room;
        if ((room = GameState.maxCars - GameState.layerCounts[3]) > 0) {
            int areaSlot = pickAreaSlot();
            int area = GameState.activeAreas[areaSlot];
            if (GameState.carSpawns != null && GameState.carSpawns[area] != null) {
                int nodeCount;
                // Each node takes 7 entries; entry 2 holds two exit bits per side.
                if ((nodeCount = GameState.carSpawns[area].length / 7) == 0) {
                    return false;
                }
                // The minimum starts at 268435455 and dist > 0 excludes a node exactly at the
                // reference point; when no node qualifies nothing is spawned.
                int bestDist = 268435455;
                int node = -1;
                for (int candidate = 0; candidate < nodeCount; candidate++) {
                    int dist;
                    if (GameState.inLevel) {
                        int dx = (Actor.nodeX(area, candidate) >> 8) - (GameState.camX + 61440 >> 8);
                        int dy = (Actor.nodeY(area, candidate) >> 8) - (GameState.camY + 70656 >> 8);
                        dist = dx * dx + dy * dy;
                    } else {
                        dist = GameState.player.distanceSqTo(Actor.nodeX(area, candidate), Actor.nodeY(area, candidate));
                    }
                    if (dist < bestDist && dist > 0) {
                        bestDist = dist;
                        node = candidate;
                    }
                }
                if (node == -1) {
                    return true;
                }
                int carType;
                // A civilian type is chosen unless police are due by the same pressure and ratio
                // rule as spawnWalker, here applied to cars with policeCounts[1]; then type 0 is
                // used, which gets flag 0x20.
                if (GameState.progress <= 5 || GameState.policePressure <= 0 || GameState.layerCounts[3] == 0
                        || GameState.policeCounts[1] * 100 / GameState.layerCounts[3] >= GameState.policeRatio) {
                    int total = 0;
                    for (int t = 1; t < GameState.carTypeCount; t++) {
                        if ((1 << t & 0xb1) != 0) {
                            total += GameState.carTypeData[t * 3 + 1];
                        }
                    }
                    // Only types whose bit is set in 0xb1 (bits 0, 4, 5 and 7; the loop starts at
                    // 1) take part, weighted by carTypeData[t * 3 + 1]. Example: weights 10, 20,
                    // 30 for types 4, 5, 7 and roll 25 go 15, then -5, giving type 5.
                    int roll = GameState.random(0, total);
                    for (carType = 1; carType < GameState.carTypeCount; carType++) {
                        if ((1 << carType & 0xb1) != 0) {
                            roll -= GameState.carTypeData[carType * 3 + 1];
                        }
                        if (roll < 0) {
                            break;
                        }
                    }
                    GameState.carsSpawned++;
                } else {
                    carType = 0;
                }
                Actor car;
                (car = spawnActor(3)).attrs[16] = (byte) carType;
                car.setup((byte) 6, GameState.player.x >> 8, GameState.player.y >> 8,
                        GameState.sprites[GameState.carSprites[carType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
                if (carType == 0) {
                    car.flags |= 0x20;
                }
                if (car.attrs[16] != 0) {
                    car.setAnimOffset(GameState.random(0, car.spriteSet().frameCount >> 1));
                }
                // side starts at random and is incremented before use, so up to four sides are
                // tried in rotation; only sides whose exit bit (2 << 2 * side) is set are used.
                int side = GameState.random(0, 4);
                int exits = GameState.carSpawns[area][node * 7 + 2];
                int tries = 0;
                int step = 5;
                // Try the exits of the node until the car can be placed free.
                do {
                    side++;
                    side %= 4;
                    if ((exits & 2 << (side << 1)) != 0) {
                        // The direction is (side ^ 2) << 2, the code of the opposite side;
                        // attrs[17] stores the same value after placement.
                        car.setDirection((side ^ 2) << 2);
                        car.placeAtDoor(area, node, side);
                        car.refresh();
                        short link;
                        // doorLink packs the linked area in the high byte and the node in the low
                        // byte; a negative area means the door has no link.
                        byte linkArea = (byte) ((link = Actor.doorLink(area, node, side)) >>> 8);
                        int linkNode;
                        int pushX;
                        int pushY;
                        if ((linkNode = link & 0xff) >= 0 && linkArea >= 0) {
                            pushX = Actor.doorX(linkArea, linkNode, side, 0) - car.x;
                            pushY = Actor.doorY(linkArea, linkNode, side, 0) - car.y;
                            step = 0;
                        } else {
                            pushX = 0;
                            pushY = 0;
                            step = 5;
                        }
                        boolean blocked;
                        do {
                            // With a linked door, the car is pushed toward it in fifths until it
                            // is free and off screen. Without one, step starts at 5 and only the
                            // door spot is tried.
                            car.x += pushX * step / 5;
                            car.y += pushY * step / 5;
                            blocked = false;
                            for (Actor other = GameState.actorLists[3]; other != null; other = other.next) {
                                if (other != car && other.overlaps(car)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked || isVisible(car)));
                    }
                } while (tries++ < 4 && step >= 5);
                if (tries >= 4) {
                    removeActor(3, car);
                    return true;
                }
                // The car is bound to this node and side with a timer of 100 before the final
                // check.
                car.attrs[17] = (byte) ((side ^ 2) << 2);
                car.bindDoor(area, node, side);
                car.setTimer(100);
                // A last overlap test removes the car if it still touches another car.
                for (Actor other = GameState.actorLists[3]; other != null; other = other.next) {
                    if (other != car && other.overlaps(car)) {
                        removeActor(3, car);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Spawns the parked cars, pedestrians and pickups of a map block for the
     * given area, skipping entries that already have a live actor.
     */
    static void spawnFromTable(int block, int area) {
        int originX = GameState.areaX[area];
        int originY = GameState.areaY[area];
        // Parked cars take 3 entries each (x, y, info): the type in the low byte, the direction
        // from bit 8 up, and 0x4000 as a temporary mark for entries that still have a live car.
        if (GameState.parkedCars != null && GameState.parkedCars[block] != null) {
            short parked[] = GameState.parkedCars[block];
            // The first pass marks entries whose car (attrs[0] 5, no flag 0x800, spawned in this
            // area) still exists, using bits 8 to 15 of spawnId as the entry number. The second
            // pass spawns unmarked entries and clears the mark on the rest, so the table ends
            // unmarked.
            for (Actor car = GameState.actorLists[3]; car != null; car = car.next) {
                if (car.attrs[0] == 5 && (car.flags & 0x800) == 0 && car.spawnId != -1 && car.spawnId >> 16 == area) {
                    parked[(car.spawnId >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }

            for (int entry = 0; entry < parked.length; entry += 3) {
                if ((parked[entry + 2] & 0x4000) == 0) {
                    int carType = parked[entry + 2] & 0xff;
                    if (GameState.carSprites[carType * 3] != -1) {
                        Actor car;
                        (car = spawnActor(3)).setup((byte) 5, parked[entry] + originX, parked[entry + 1] + originY,
                                GameState.sprites[GameState.carSprites[carType * 3]], -1, (byte) 1, 3, 3300, 500, 70, -1);
                        car.attrs[16] = (byte) carType;
                        car.setDirection(parked[entry + 2] >> 8);
                        if (car.attrs[16] == 0) {
                            car.flags |= 0x20;
                        }
                        car.refresh();
                        // spawnId packs block in bits 0 to 7, entry in 8 to 15 and area in 16 to
                        // 23; updateAI reads the area back with >> 16. Example: block 3, entry 5,
                        // area 12 give 0x0C0503.
                        car.spawnId = block & 0xff | (entry / 3 & 0xff) << 8 | (area & 0xff) << 16;
                        car.setAnimOffset(GameState.random(0, car.spriteSet().frameCount >> 1));
                    }
                } else {
                    parked[entry + 2] &= ~0x4000;
                }
            }
        }
        // Pedestrians take 6 entries each, with the sprite set and the 0x80 mark in the third and
        // a condition in the fourth: negative always spawns; otherwise the high byte must equal
        // the area and flag (low 4 bits) must be set in missionFlags during a mission or in
        // worldFlags.
        if (GameState.pedTable != null && GameState.pedTable[block] != null) {
            short peds[] = GameState.pedTable[block];
            for (Actor ped = GameState.actorLists[2]; ped != null; ped = ped.next) {
                if (ped.attrs[0] == 10 && (ped.flags & 0x800) == 0 && ped.spawnId != -1 && ped.spawnId >> 16 == area) {
                    peds[(ped.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }

            for (int entry = 0; entry < peds.length; entry += 6) {
                if ((peds[entry + 2] & 0x80) == 0) {
                    if (peds[entry + 3] < 0 || peds[entry + 3] >> 8 == area
                            && (GameState.missionIndex >= 0 && GameState.missionFlags[peds[entry + 3] & 0xf] == 1
                                    || GameState.worldFlags[peds[entry + 3] & 0xf] == 1)) {
                        Actor ped;
                        (ped = spawnActor(2)).setup((byte) 10, peds[entry] + originX, peds[entry + 1] + originY,
                                GameState.sprites[4], peds[entry + 2], (byte) 1, 0, -1, -1, 35, -1);
                        ped.spawnId = block & 0xff | (entry / 6 & 0xff) << 8 | (area & 0xff) << 16;
                        ped.setAnimOffset(GameState.random(1, GameState.sprites[4].frameCount >> 1));
                    }
                } else {
                    peds[entry + 2] &= ~0x80;
                }
            }
        }
        // Marker pedestrians use the same layout and marking, are skipped during races, and also
        // depend on faction: kinds 9 and 10 only when faction is not 0, all other kinds only when
        // faction is not 1.
        if (!GameState.raceActive && GameState.markerPeds != null && GameState.markerPeds[block] != null) {
            short markers[] = GameState.markerPeds[block];
            for (Actor ped = GameState.actorLists[2]; ped != null; ped = ped.next) {
                if (ped.attrs[0] == 10 && (ped.flags & 0x800) == 0 && ped.spawnId != -1 && ped.spawnId >> 16 == area) {
                    markers[(ped.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }

            for (int entry = 0; entry < markers.length; entry += 6) {
                if ((markers[entry + 2] & 0x80) == 0) {
                    if ((markers[entry + 3] < 0 || markers[entry + 3] >> 8 == area
                            && (GameState.missionIndex >= 0 && GameState.missionFlags[markers[entry + 3] & 0xf] == 1
                                    || GameState.worldFlags[markers[entry + 3] & 0xf] == 1))
                            && ((markers[entry + 3] & 0xf) != 9 && (markers[entry + 3] & 0xf) != 10 ? GameState.faction != 1
                                    : GameState.faction != 0)) {
                        Actor ped;
                        (ped = spawnActor(2)).setup((byte) 10, markers[entry] + originX, markers[entry + 1] + originY,
                                GameState.sprites[4], markers[entry + 2], (byte) 1, 0, -1, -1, 35, -1);
                        ped.spawnId = block & 0xff | (entry / 6 & 0xff) << 8 | (area & 0xff) << 16;
                        ped.setAnimOffset(GameState.random(1, GameState.sprites[4].frameCount >> 1));
                    }
                } else {
                    markers[entry + 2] &= ~0x80;
                }
            }
        }
        // Pickups take 4 entries each (x, y, kind, area), and an area below 0 matches any area.
        // Kind 8 is never spawned for faction 1.
        if (GameState.pickupTable != null && GameState.pickupTable[block] != null) {
            short pickups[] = GameState.pickupTable[block];
            for (Actor pickup = GameState.actorLists[0]; pickup != null; pickup = pickup.next) {
                if (pickup.attrs[0] == 2 && (pickup.flags & 0x800) == 0 && pickup.spawnId != -1 && pickup.spawnId >> 16 == area) {
                    pickups[((pickup.spawnId >> 8 & 0xff) << 2) + 2] |= 0x80;
                }
            }

            for (int entry = 0; entry < pickups.length; entry += 4) {
                if (pickups[entry + 3] < 0 || pickups[entry + 3] == area) {
                    if ((pickups[entry + 2] & 0x80) == 0) {
                        if ((pickups[entry + 2] & ~0x80) == 9) {
                            // Kind 9 is rate-limited: the roll is random(0, 30000 - elapsed ms
                            // since the last one, capped at 30000) and must be at most 4000, with
                            // faction other than 0 and mission 24 or later. Example: 10000 ms
                            // elapsed gives a range of 20000; after 26000 ms it always passes.
                            int elapsed = (int) (System.currentTimeMillis() - GameState.lastPickupTime);
                            int roll = GameState.random(0, 30000 - (elapsed > 30000 ? 30000 : elapsed));
                            if (GameState.faction == 0 || GameState.missionIndex < 24 || roll > 4000) {
                                continue;
                            }
                            GameState.lastPickupTime = System.currentTimeMillis();
                        }
                        if ((pickups[entry + 2] & ~0x80) != 8 || GameState.faction != 1) {
                            Actor pickup;
                            (pickup = spawnActor(0)).setupSimple((byte) 2, pickups[entry] + originX, pickups[entry + 1] + originY,
                                    GameState.sprites[11], 0, (byte) 0, 0);
                            pickup.attrs[12] = (byte) pickups[entry + 2];
                            pickup.refresh();
                            pickup.spawnId = block & 0xff | (entry / 4 & 0xff) << 8 | (area & 0xff) << 16;
                        }
                    } else {
                        pickups[entry + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    /**
     * Draws the mission status strip and returns whether its value is critical. It shows outside
     * races while a mission with showTimer runs, when there is a value (missionValue 0 or more) or
     * a countdown, and in a level only with no message; in a level everything moves up 18 pixels.
     */
    static boolean drawMissionBar() {
        if (GameState.missionIndex == 14) {
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 0, 70, 18);
        }
        boolean critical = false;
        if (!GameState.raceActive && GameState.missionIndex >= 0 && GameState.showTimer
                && (GameState.missionValue >= 0 || GameState.raceState == 0 && GameState.raceTime > 0)
                && (!GameState.inLevel || GameState.messageText == "")) {
            int raise = 0;
            if (GameState.inLevel) {
                raise = 18;
            }
            int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
            int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
            int clipBottom = 40 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 40;
            GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
            GameState.screenGraphics.setColor(0);
            GameState.screenGraphics.fillRect(0, 18 - raise, 240, 22);
            GameState.screenGraphics.fillRect(0, 0, 100, 39);
            if (GameState.statusText != null) {
                // Status text that is the same String object as text 390 stays at the lower
                // position even in a level.
                if (GameState.statusText == GameState.getText(390)) {
                    raise = 0;
                }
                Sprite.setGraphics(GameState.screenGraphics);
                GameState.hudFont.setPalette(0);
                GameState.hudFont.drawText(GameState.statusText, 3, 22 - raise, Graphics.VCENTER | Graphics.LEFT);
                Sprite.restoreGraphics();
            }
            // Mission type 34 shows the bonus money instead of a bar.
            if (GameState.missionType == 34) {
                GameState.hudFont.setPalette(0);
                GameState.hudFont.drawText(GameState.formatMoney(GameState.bonus), 3, 33 - raise, Graphics.VCENTER | Graphics.LEFT);
            } else {
                GameState.screenGraphics.setColor(0xffffff);
                GameState.screenGraphics.fillRect(3, 30 - raise, 38, 6);
                GameState.screenGraphics.setColor(0xff0000);
                int barWidth;
                // A negative missionValue means a time bar: width 36 * raceTime / missionMax,
                // critical in the last fifth.
                if (GameState.missionValue < 0) {
                    barWidth = 36 * GameState.raceTime / GameState.missionMax;
                    if (GameState.raceTime * 5 < GameState.missionMax) {
                        critical = true;
                    }
                } else {
                    // Critical thresholds: type 2 above half of max, type 13 below a quarter or
                    // above three quarters, all others below a fifth. Example: max 100 and value
                    // 15 is critical for most types, since 75 < 100.
                    if (GameState.missionType == 2) {
                        critical = GameState.missionValue << 1 > GameState.missionMax;
                    } else if (GameState.missionType == 13) {
                        critical = GameState.missionValue << 2 < GameState.missionMax
                                || GameState.missionValue << 2 > 3 * GameState.missionMax;
                    } else {
                        critical = GameState.missionValue * 5 < GameState.missionMax;
                    }
                    // Blink the bar when the value is critical.
                    if (critical && GameState.animTick % (30 * GameState.missionValue / GameState.missionMax + 1) == 0L) {
                        barWidth = 0;
                    } else {
                        barWidth = 36 * GameState.missionValue / GameState.missionMax;
                    }
                }
                GameState.screenGraphics.fillRect(4, 31 - raise, barWidth, 4);
                // A critical value also outlines the whole screen and sets repaint bit 0x200.
                if (critical) {
                    clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                    clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                    clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                    GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    GameState.screenGraphics.setColor(0xff0000);
                    GameState.screenGraphics.drawRect(0, 0, 239, 319);
                    GameState.repaintFlags |= 0x200;
                }
            }
        }
        return critical;
    }

    /**
     * Draws the weapon icon with its ammo; weapon 0 or below draws nothing. weaponAmmo packs clips
     * in the high 16 bits and rounds in the low 16, and weapon 4 shows one clip more than stored.
     */
    static void drawWeaponGauge(int iconX, int iconY, int ammoX, int ammoY, int weapon, boolean showRounds) {
        if (weapon >= 0 && weapon != 0) {
            int ammo = GameState.weaponAmmo[GameState.faction][weapon];
            if (showRounds) {
                int clips = ammo >> 16;
                if (weapon == 4) {
                    clips++;
                }
                // gap is the extra spacing between bullet icons: 2 for weapons 1 and 3, 4 for
                // weapon 2, 0 otherwise.
                int rounds = ammo & 0xffff;
                int gap = 0;
                switch (weapon) {
                    case 1:
                        gap = 2;
                        break;
                    case 2:
                        gap = 4;
                        break;
                    case 3:
                        gap = 2;
                        break;
                    default:
                        break;
                }
                // Draw one bullet icon per round, at most 15 per row.
                if (weapon < 4) {
                    // Rows of up to 15 icons are stacked upward 4 pixels per extra row; the first
                    // row is centred on ammoX and later rows start at its x plus row * gap / 2.
                    // Example: 20 rounds of weapon 1 put 15 icons from ammoX - 22 at ammoY - 4,
                    // then 5 from one pixel further right at ammoY.
                    int left = rounds;
                    int perRow = rounds > 15 ? 15 : left;
                    int rowY = ammoY - ((left - 1) / 15 << 2);
                    int rowX = ammoX - (perRow - 1 + perRow * gap) / 2;
                    int row = 0;
                    while (left > 0) {
                        for (int n = 0; n < perRow; n++) {
                            GameState.sprites[0].drawSprite(3 + (weapon - 1), rowX + n * (gap + 1) + row * gap / 2,
                                    rowY + (row << 2), 0);
                        }
                        perRow = (left -= perRow) > 15 ? 15 : left;
                        row++;
                    }
                }
                GameState.sprites[11].drawPart(weapon, 0, iconX, iconY, 0);
                // Weapon 1 shows a fixed label at the bottom right; other weapons show the clip
                // count only when there are clips.
                if (weapon == 1) {
                    GameState.ammoFont.drawText("$ #", 215, 313, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                if (clips > 0) {
                    GameState.ammoFont.drawText(new StringBuffer().append("$ ").append(clips).toString(), 215, 313, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            } else {
                // Without showRounds the icon is followed by drawNumber with rounds, text 76 and
                // clips.
                GameState.sprites[11].drawPart(weapon, 0, iconX, iconY, 0);
                drawNumber(ammoX, ammoY - 1, ammo & 0xffff, 76, ammo >> 16);
            }
            return;
        }
    }

    /**
     * Delegates to drawWeaponSlot with slot type 5.
     */
    static void drawRank(int x, int y, int level, boolean blink) {
        GameState.drawWeaponSlot(x, y, level, blink, 5);
    }

    /**
     * Draws the speed gauge and the speed value.
     */
    static void speedBar() {
        int absSpeed = GameState.player.speed > 0 ? GameState.player.speed : -GameState.player.speed;
        GameState.screenGraphics.setColor(0xffffff);
        GameState.screenGraphics.drawLine(164, 307, 164, 311);
        // Five cells, each one pixel taller than the last, split the current car type's top speed
        // carTypes[playerCarType][6] evenly. Cells below the speed are full, the cell containing
        // it is filled in proportion, and the rest is black.
        short topSpeed = Actor.carTypes[Actor.playerCarType][6];
        for (int segment = 0; segment < 5; segment++) {
            int segmentStart = topSpeed * segment / 5;
            int segmentEnd = topSpeed * (segment + 1) / 5;
            GameState.screenGraphics.setColor(0xffffff);
            GameState.screenGraphics.drawRect(165 + segment * 5, 307 - segment - 1, 5, 4 + segment + 1);
            if (segmentEnd <= absSpeed) {
                // Cell colours are (153, 255, 0), (204, 255, 0), (255, 255, 0), (255, 102, 0) and
                // (255, 0, 0) from the first cell to the last.
                if (segment > 2) {
                    GameState.screenGraphics.setColor(255, (5 - segment - 1 << 1) * 255 / 5, 0);
                } else {
                    GameState.screenGraphics.setColor(255 - (2 - segment) * 255 / 5, 255, 0);
                }
                GameState.screenGraphics.fillRect(165 + segment * 5, 307 - segment, 5, 4 + segment);
            } else if (segmentStart < absSpeed && segmentEnd > absSpeed) {
                if (segment > 2) {
                    GameState.screenGraphics.setColor(255, (5 - segment - 1 << 1) * 255 / 5, 0);
                } else {
                    GameState.screenGraphics.setColor(255 - (2 - segment) * 255 / 5, 255, 0);
                }
                // Example: top speed 1000 and speed 500 fall in cell 2 (400 to 600), filled 5 *
                // 100 / 200 = 2 pixels wide.
                int fillWidth = 5 * (absSpeed - segmentStart) / (segmentEnd - segmentStart);
                GameState.screenGraphics.fillRect(165 + segment * 5, 307 - segment, fillWidth, 4 + segment);
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(165 + segment * 5 + fillWidth, 307 - segment, 5 - fillWidth, 4 + segment);
            } else {
                GameState.screenGraphics.setColor(0);
                GameState.screenGraphics.fillRect(165 + segment * 5, 307 - segment, 5, 4 + segment);
            }
        }

        // The number shown is (speed / 27) squared / 100, so the sign drops out. Example: speed
        // 540 gives 20 * 20 / 100 = 4.
        int scaled = GameState.player.speed / 27;
        drawNumber(205, 302, -1, -1, scaled * scaled / 100);
    }

    /**
     * true blanks the 18-pixel top strip only; false blanks the 26-pixel bottom strip from y 294
     * and draws frame 14 of sprite sheet 0 at (15, 320).
     */
    static void drawHudBar(boolean top) {
        if (top) {
            GameState.screenGraphics.setColor(0xff000000);
            GameState.screenGraphics.fillRect(0, 0, 240, 18);
            return;
        }
        GameState.screenGraphics.setColor(0xff000000);
        GameState.screenGraphics.fillRect(0, 294, 240, 26);
        GameState.sprites[0].drawSprite(14, 15, 320, 0);
    }

    /**
     * Fills a full-width black band from top down to bottom, exclusive.
     */
    static void fillBand(int top, int bottom) {
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, top, 240, bottom - top);
    }

    /**
     * Draws a text resource centered at (x, y - 1) with an optional number
     * before and after it.
     */
    static void drawNumber(int x, int y, int before, int textId, int after) {
        // before and after equal to -1 are left out; with both left out the text is drawn alone in
        // labelFont instead of hudFont.
        if (before != -1) {
            if (after != -1) {
                GameState.hudFont.drawText(new StringBuffer().append(before).append(new String(GameState.getText(textId)))
                        .append(after).toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            GameState.hudFont.drawText(new StringBuffer().append(before).append(new String(GameState.getText(textId)))
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (after != -1) {
            GameState.hudFont.drawText(new StringBuffer().append(new String(GameState.getText(textId))).append(after)
                    .toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        GameState.labelFont.drawText(GameState.getText(textId), x, y - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the mini-map in the top right corner, redrawing only the newly
     * exposed tile strips, and the map markers of the marker pedestrians.
     */
    static void drawMiniMap() {
        // The map is drawn only outside levels, messages and cutscenes, on screen 5 or in an
        // in-game menu other than screen 13.
        if (!GameState.inLevel && GameState.messageText == "" && !GameState.inCutscene
                && (GameState.screenId == 5 || GameState.inGameMenu && GameState.screenId != 13)) {
            GameState.screenGraphics.setColor(0xff000000);
            GameState.screenGraphics.fillRect(189, 0, 51, 18);
            int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
            int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
            int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
            GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
            GameState.screenGraphics.setColor(0xffffff);
            GameState.screenGraphics.drawRect(188, 2, 49, 49);
            // With mapScale 16 one map pixel covers 16 world pixels. mapImage is a 48 x 48 ring
            // buffer of map pixels, created once on first use.
            GameState.mapScale = 16;
            Graphics graphics = GameState.screenGraphics;
            if (GameState.mapImage == null) {
                GameState.mapGraphics = (GameState.mapImage = Image.createImage(48, 48)).getGraphics();
            }
            // mapLeft, mapTop is the map-pixel corner that puts the player at the centre (24, 24).
            int mapLeft = (GameState.player.x >> 8) / GameState.mapScale - 24;
            int mapTop = (GameState.player.y >> 8) / GameState.mapScale - 24;
            if (mapLeft != GameState.mapX || mapTop != GameState.mapY) {
                // A change of scale invalidates the cached corner (-1) so the whole image is
                // redrawn.
                if (GameState.mapScale != GameState.lastScale) {
                    GameState.mapX = -1;
                    GameState.mapY = -1;
                    GameState.lastScale = GameState.mapScale;
                }
                // A full redraw happens when the cache is invalid or the move is 48 map pixels or
                // more on either axis; otherwise only the newly exposed column strip and row strip
                // are redrawn through Game.redrawTiles.
                if (GameState.mapX == -1 && GameState.mapY == -1
                        || (mapLeft - GameState.mapX > 0 ? mapLeft - GameState.mapX : -(mapLeft - GameState.mapX)) >= 48
                        || (mapTop - GameState.mapY > 0 ? mapTop - GameState.mapY : -(mapTop - GameState.mapY)) >= 48) {
                    Game.redrawTiles(mapLeft, mapTop, mapLeft + 48, mapTop + 48);
                } else {
                    // minX and maxX are the smaller and larger of the old and new left edges (the
                    // sum minus the minimum). Example: old 10 and new 13 give the column strip 58
                    // to 61, the part newly in view on the right.
                    int minX = mapLeft >= GameState.mapX ? GameState.mapX : mapLeft;
                    int minY = mapTop >= GameState.mapY ? GameState.mapY : mapTop;
                    int maxX = mapLeft + GameState.mapX - minX;
                    int maxY = mapTop + GameState.mapY - minY;
                    int columnLeft;
                    int columnRight = (columnLeft = GameState.mapX < mapLeft ? minX + 48 : minX) - minX + maxX;
                    if (columnLeft == columnRight) {
                        if (mapLeft > GameState.mapX) {
                            columnLeft--;
                        } else if (mapLeft < GameState.mapX) {
                            columnRight++;
                        }
                    }
                    // The column strip is 48 rows tall from the new top edge, which both branches
                    // of this choice yield.
                    int columnTop = GameState.mapY <= mapTop ? maxY : minY;
                    Game.redrawTiles(columnLeft, columnTop, columnRight, columnTop + 48);
                    // Row strip: moving down it covers rows minY + 48 to maxY + 48, moving up minY
                    // to maxY; its x range maxX to minX + 48 is only the overlap of old and new
                    // columns, since the column strip drew the rest.
                    int rowTop = GameState.mapY < mapTop ? minY + 48 : minY;
                    int rowBottom = GameState.mapY < mapTop ? maxY + 48 : maxY;
                    if (rowTop == rowBottom) {
                        if (mapTop > GameState.mapY) {
                            rowTop--;
                        } else if (mapTop < GameState.mapY) {
                            rowBottom++;
                        }
                    }
                    Game.redrawTiles(maxX, rowTop, minX + 48, rowBottom);
                }
            }
            GameState.mapX = mapLeft;
            GameState.mapY = mapTop;
            // viewX equals mapLeft; its remainder modulo 48, made non-negative, is where the ring
            // wraps.
            int viewX = (GameState.player.x >> 8) / GameState.mapScale - 24;
            int viewY = (GameState.player.y >> 8) / GameState.mapScale - 24;
            int ringX = viewX % 48;
            int ringY = viewY % 48;
            if (ringX < 0) {
                ringX += 48;
            }
            if (ringY < 0) {
                ringY += 48;
            }
            // The map image wraps around, so blit it in up to four parts.
            int leftWidth = 48 - ringX;
            int rightWidth = 48 - leftWidth;
            int topHeight = 48 - ringY;
            int bottomHeight = 48 - topHeight;
            if (leftWidth > 0 && topHeight > 0) {
                int clipY = 3 > Sprite.cacheTop ? 3 : Sprite.cacheTop;
                graphics.setClip(189, clipY, (189 + leftWidth > Sprite.cacheRight ? Sprite.cacheRight : 189 + leftWidth) - 189,
                        (3 + topHeight > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 3 + topHeight) - clipY);
                // The image is drawn at 189 - ringX so ring column ringX lands on the map's left
                // edge at x 189; each part's clip is also intersected with the Sprite cache
                // rectangle.
                graphics.drawImage(GameState.mapImage, 189 - ringX, 3 - ringY, Graphics.TOP | Graphics.LEFT);
            }
            if (rightWidth > 0 && topHeight > 0) {
                int clipX = 189 + leftWidth > 0 ? 189 + leftWidth : 0;
                int clipY = 3 > Sprite.cacheTop ? 3 : Sprite.cacheTop;
                graphics.setClip(clipX, clipY,
                        (189 + leftWidth + rightWidth > Sprite.cacheRight ? Sprite.cacheRight : 189 + leftWidth + rightWidth) - clipX,
                        (3 + topHeight > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 3 + topHeight) - clipY);
                graphics.drawImage(GameState.mapImage, 189 + leftWidth, 3 - ringY, Graphics.TOP | Graphics.LEFT);
            }
            if (leftWidth > 0 && bottomHeight > 0) {
                int clipY = 3 + topHeight > Sprite.cacheTop ? 3 + topHeight : Sprite.cacheTop;
                graphics.setClip(189, clipY, (189 + leftWidth > Sprite.cacheRight ? Sprite.cacheRight : 189 + leftWidth) - 189,
                        (3 + topHeight + bottomHeight > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom
                                : 3 + topHeight + bottomHeight) - clipY);
                graphics.drawImage(GameState.mapImage, 189 - ringX, 3 + topHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (rightWidth > 0 && bottomHeight > 0) {
                int clipX = 189 + leftWidth > 0 ? 189 + leftWidth : 0;
                int clipY = 3 + topHeight > Sprite.cacheTop ? 3 + topHeight : Sprite.cacheTop;
                graphics.setClip(clipX, clipY,
                        (189 + leftWidth + rightWidth > Sprite.cacheRight ? Sprite.cacheRight : 189 + leftWidth + rightWidth) - clipX,
                        (3 + topHeight + bottomHeight > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom
                                : 3 + topHeight + bottomHeight) - clipY);
                graphics.drawImage(GameState.mapImage, 189 + leftWidth, 3 + topHeight, Graphics.TOP | Graphics.LEFT);
            }
            int clipY = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
            graphics.setClip(0, clipY, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                    (294 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 294) - clipY);
            // The player icon shows frame 58 for frameIndex % 10 from 6 to 9 and frame 61 for 0 to
            // 5.
            int playerIcon = GameState.frameIndex % 10 > 5 ? 58 : 61;
            GameState.sprites[1].drawSprite(playerIcon, 213, 27, 0);
        }
        // Marker pedestrians are drawn as icons for every area of areaMap, using the same spawn
        // condition as spawnFromTable, whether or not the map itself was drawn.
        if (GameState.markerPeds != null) {
            for (int area = 0; area < GameState.areaMap.length; area++) {
                int block = GameState.areaMap[area] & 0x1f;
                if (GameState.markerPeds[block] != null) {
                    short markers[] = GameState.markerPeds[block];
                    for (int entry = 0; entry < markers.length; entry += 6) {
                        if (markers[entry + 3] >= 0
                                && (GameState.missionIndex >= 0 && GameState.missionFlags[markers[entry + 3] & 0xf] == 1
                                        || GameState.worldFlags[markers[entry + 3] & 0xf] == 1)
                                && markers[entry + 3] >> 8 == area) {
                            // Bits 4 to 7 of the condition word are the group; the low 4 bits are
                            // the kind and also the flag index tested.
                            int group = markers[entry + 3] >>> 4 & 0xf;
                            int kind = markers[entry + 3] & 0xf;
                            int markerX = markers[entry] + GameState.areaX[area];
                            int markerY = markers[entry + 1] + GameState.areaY[area];
                            if (kind != 9 && kind != 10 ? GameState.faction != 1 : GameState.faction != 0) {
                                // A kind-8 marker during any mission other than 22 returns from
                                // the whole method, so later markers are not drawn on that call.
                                if (kind == 8 && GameState.missionIndex >= 0 && GameState.missionIndex != 22) {
                                    return;
                                }
                                GameState.screenGraphics.setColor(16744448);
                                int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                                int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                                int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom
                                        ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                                GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                                // Icon frames: kind 8 uses 47 in a mission and 48 otherwise; kinds
                                // 0, 1 and 2 use 55, 56 and 57; kinds 9 and 10 use 57; any other
                                // kind uses 40 + group.
                                if (kind == 8) {
                                    GameState.iconFrame = GameState.missionIndex >= 0 ? 47 : 48;
                                } else if (kind == 0) {
                                    GameState.iconFrame = 55;
                                } else if (kind == 1) {
                                    GameState.iconFrame = 56;
                                } else if (kind == 2) {
                                    GameState.iconFrame = 57;
                                } else if (kind != 9 && kind != 10) {
                                    GameState.iconFrame = group + 40;
                                } else {
                                    GameState.iconFrame = 57;
                                }
                                drawIcon(markerX - GameState.worldOffsetX, markerY - GameState.worldOffsetY, false);
                                // Mission type 34 also points at kinds 1 and 2, and type 35 at
                                // markers above kind 2 in the group targetItem, with a pulsing
                                // arrow through drawMarker whose brightness ramps 0 to 255 over 16
                                // ticks.
                                if (GameState.missionIndex >= 0
                                        && (GameState.missionType == 34 && (kind == 1 || kind == 2)
                                                || GameState.missionType == 35 && group == GameState.targetItem
                                                        && kind > 2)) {
                                    int brightness = (int) ((GameState.animTick & 0xfL) * 255L / 15L);
                                    GameState.screenGraphics.setColor(brightness, brightness, 0);
                                    GameState.arrowFrame = 29;
                                    drawMarker(markerX << 8, markerY << 8, true, false, false, true, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws iconFrame of sprite sheet 1 for a point given relative to worldOffsetX, worldOffsetY.
     * Nothing is drawn in cutscenes or while a message shows outside a race. Screen 13 places it
     * on its own grid (cells of 16 scaled by minimapScaleX and minimapScaleY plus the fraction);
     * otherwise it is placed relative to the player at the centre of the 48-pixel map at (189, 3),
     * scaled by mapScale.
     */
    private static void drawIcon(int x, int y, boolean clamp) {
        if (!GameState.inCutscene && (GameState.messageText == "" || GameState.raceState != 0)) {
            int iconX;
            int iconY;
            if (GameState.screenId == 13) {
                int worldX = x + GameState.worldOffsetX;
                int worldY = y + GameState.worldOffsetY;
                int cellX = worldX / 16 >> 8;
                int fracX = worldX - (cellX << 4 << 8);
                int cellY = worldY / 16 >> 8;
                int fracY = worldY - (cellY << 4 << 8);
                iconX = GameState.minimapX + cellX * GameState.minimapScaleX + (fracX * GameState.minimapScaleX / 16 >> 8) - 2;
                iconY = GameState.minimapY + cellY * GameState.minimapScaleY + (fracY * GameState.minimapScaleY / 16 >> 8) - 2;
            } else {
                iconX = 189 + (x + GameState.worldOffsetX - (GameState.player.x >> 8)) / GameState.mapScale + 24;
                iconY = 3 + (y + GameState.worldOffsetY - (GameState.player.y >> 8)) / GameState.mapScale + 24;
                int halfWidth = GameState.sprites[1].getSpriteWidth(GameState.iconFrame) / 2;
                int halfHeight = GameState.sprites[1].getSpriteHeight(GameState.iconFrame) / 2;
                // The bounds use half the icon size so the whole icon stays within x 189 to 237
                // and y 3 to 51.
                if (iconX < 189 + halfWidth
                        || iconX >= 237 - halfWidth
                        || iconY < 3 + halfHeight
                        || iconY >= 51 - halfHeight) {
                    // Off-map icons are dropped, or clamped to the edge when clamp is set.
                    if (!clamp) {
                        return;
                    }
                    if (iconX < 189 + halfWidth) {
                        iconX = 189 + halfWidth;
                    }
                    if (iconX >= 237 - halfWidth) {
                        iconX = 237 - halfWidth;
                    }
                    if (iconY < 3 + halfHeight) {
                        iconY = 3 + halfHeight;
                    }
                    if (iconY >= 51 - halfHeight) {
                        iconY = 51 - halfHeight;
                    }
                }
            }
            GameState.sprites[1].drawSprite(GameState.iconFrame, iconX, iconY, 0);
            return;
        }
    }

    /**
     * Draws a marker for a world position: an icon above it when on screen,
     * otherwise an arrow at the screen edge pointing towards it.
     */
    private static void drawMarker(int targetX, int targetY, boolean isPlace, boolean isMissionStart, boolean unused,
            boolean showHint, boolean hideWhenVisible) {
        // No markers are drawn on screen 13.
        if (GameState.screenId == 13) {
            return;
        }
        // With a mission bar or countdown showing, the view starts at y 40 and is 254 high; span
        // is that height in world units (254 << 8 = 65024).
        int viewTop = 18;
        int viewHeight = 276;
        int span = 70656;
        if (GameState.missionValue >= 0 || GameState.raceTime > 0 && GameState.raceState == 0) {
            viewTop = 40;
            viewHeight = 254;
            span = 65024;
        }
        int centreX = GameState.camX + 30720;
        int centreY = GameState.camY + span / 2;
        int dx = targetX - centreX;
        int dy = targetY - centreY;
        // On screen, an arrow sprite (arrowFrame of sheet 11) bobs above the target with bobPhase.
        // It is drawn only for actor markers, not places or mission starts, and only when the
        // mission target is absent, of attrs[0] 2, or alive.
        if ((dx > 0 ? dx : -dx) < 30720 && (dy > 0 ? dy : -dy) < span / 2) {
            if (!hideWhenVisible) {
                int clipTop = viewTop > Sprite.cacheTop ? viewTop : Sprite.cacheTop;
                int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                int clipBottom = viewTop + viewHeight > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : viewTop + viewHeight;
                GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                int bob = 10 * GameState.cosine(GameState.bobPhase << 2 & 0xff) / 3;
                int iconX = (targetX >> 8) + GameState.viewOffsetX;
                int iconY = (targetY - bob >> 8) + GameState.viewOffsetY - 30;
                if (!isPlace && !isMissionStart
                        && (GameState.missionTarget == null || GameState.missionTarget.attrs[0] == 2
                                || GameState.missionTarget.stats[0] > 0)) {
                    GameState.sprites[11].drawSprite(GameState.arrowFrame, iconX, iconY + 10, 0);
                }
            }
            return;
        }
        // Off-screen arrows are not drawn in a level.
        if (GameState.inLevel) {
            return;
        }
        // The larger of |dx| / 276 and |dy| / 240 picks the edge: a larger vertical share puts the
        // arrow on the top or bottom edge, otherwise on the left or right.
        if ((dx / 276 > 0 ? dx / 276 : -(dx / 276)) < (dy / 240 > 0 ? dy / 240 : -(dy / 240))) {
            int arrowX;
            // arrowX = 120 + 105 * dx * 240 / |dy * 276|, where the direction meets the edge. It
            // is moved to x 173 whenever its 30-pixel width would overlap the map columns 189 to
            // 237.
            if ((arrowX = (int) (120L + 105L * dx * 240L / (dy * 276 > 0 ? dy * 276 : -(dy * 276)))) + 15 > 189
                    && arrowX - 15 < 237) {
                arrowX = 173;
            }
            int arrowY;
            int pointY;
            if (dy > 0) {
                arrowY = viewTop + viewHeight - 15 - 1;
                pointY = 1;
            } else {
                arrowY = viewTop + 15;
                pointY = -1;
            }
            // While hintTimer runs (minus 125 per call) text 89 is drawn beside the arrow, subject
            // to the mount, vehicle and mission conditions; from mission 6 on only on even
            // animTick. During the hint the arrow itself is skipped on odd animTick.
            if (showHint && GameState.hintTimer > 0) {
                GameState.hudFont.setPalette(0);
                if ((GameState.mountedActor == null || (GameState.player.flags & 0x200) == 0 || GameState.scriptFinished)
                        && (GameState.onFoot || (GameState.player.flags & 4) == 0)
                        && (GameState.missionIndex < 6 || (GameState.animTick & 1L) == 0L)) {
                    if (pointY == 1) {
                        GameState.hudFont.drawText(GameState.getText(89), arrowX, arrowY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        GameState.hudFont.drawText(GameState.getText(89), arrowX, arrowY + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                GameState.hintTimer -= 125;
                if ((GameState.animTick & 1L) != 0L) {
                    return;
                }
            }
            // The triangle is 15 lines narrowing toward the point in the colour the caller set,
            // then a white outline.
            for (int row = 0; row < 15; row++) {
                GameState.screenGraphics.drawLine(arrowX - (15 - row), arrowY + row * pointY, arrowX + (15 - row),
                        arrowY + row * pointY);
            }
            GameState.screenGraphics.setColor(0xffffff);
            GameState.screenGraphics.drawLine(arrowX - 15, arrowY, arrowX, arrowY + 15 * pointY);
            GameState.screenGraphics.drawLine(arrowX + 15, arrowY, arrowX, arrowY + 15 * pointY);
            GameState.screenGraphics.drawLine(arrowX - 15, arrowY, arrowX + 15, arrowY);
            return;
        }
        int arrowY;
        // Side arrows: y = centre + (viewHeight - 30) / 2 * dy * viewHeight / |dx * 240|, moved to
        // 66 when the 30-pixel arrow would overlap the map rows 3 to 51.
        if ((arrowY = (int) (viewHeight / 2 + viewTop + (long) ((viewHeight - 30) / 2) * dy * viewHeight / (dx * 240 > 0 ? dx * 240 : -(dx * 240))))
                + 15 > 3 && arrowY - 15 < 51) {
            arrowY = 66;
        }
        int arrowX;
        int pointX;
        // The arrow is at x 224 pointing right or at x 15 pointing left.
        if (dx > 0) {
            arrowX = 224;
            pointX = 1;
        } else {
            arrowX = 15;
            pointX = -1;
        }
        if (showHint && GameState.hintTimer > 0) {
            GameState.hudFont.setPalette(0);
            if ((GameState.mountedActor == null || (GameState.player.flags & 0x200) == 0 || GameState.scriptFinished)
                    && (GameState.onFoot || (GameState.player.flags & 4) == 0)
                    && (GameState.missionIndex < 6 || (GameState.animTick & 1L) == 0L)) {
                if (pointX == 1) {
                    GameState.hudFont.drawText(GameState.getText(89), arrowX - 1, arrowY, Graphics.VCENTER | Graphics.RIGHT);
                } else {
                    GameState.hudFont.drawText(GameState.getText(89), arrowX + 1, arrowY, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            GameState.hintTimer -= 125;
            if ((GameState.animTick & 1L) != 0L) {
                return;
            }
        }
        for (int column = 0; column < 15; column++) {
            GameState.screenGraphics.drawLine(arrowX + column * pointX, arrowY - (15 - column), arrowX + column * pointX, arrowY + (15 - column));
        }
        GameState.screenGraphics.setColor(0xffffff);
        GameState.screenGraphics.drawLine(arrowX, arrowY - 15, arrowX + 15 * pointX, arrowY);
        GameState.screenGraphics.drawLine(arrowX, arrowY + 15, arrowX + 15 * pointX, arrowY);
        GameState.screenGraphics.drawLine(arrowX, arrowY - 15, arrowX, arrowY + 15);
    }

    /**
     * Draws a 48-pixel bar with a label above an actor, clipped to the play area. Label and
     * colour: flags & 3 below 3 uses text 109, attrs[0] 3 text 106, attrs[0] 5 text 111 at double
     * rate, the mission-type-2 target text 106, otherwise text 110 for faction 0 or 112.
     */
    static void drawActorHealth(Actor actor) {
        if (GameState.inGameMenu) {
            return;
        }
        GameState.screenGraphics.setClip(0, 18, 240, 276);
        boolean onFoot = (actor.flags & 3) < 3;
        int barX = (actor.x >> 8) + GameState.viewOffsetX;
        // The bar sits at the actor's top (size[0] below y when flags & 3 is under 3, size[3]
        // otherwise) in screen pixels, kept at 16 or lower on screen.
        int barY = (actor.y - (onFoot ? actor.size[0] : actor.size[3]) >> 8) + GameState.viewOffsetY > 16
                ? (actor.y - (onFoot ? actor.size[0] : actor.size[3]) >> 8) + GameState.viewOffsetY
                : 16;
        int progress = GameState.progressValue;
        int label;
        int color;
        if (onFoot) {
            label = 109;
            color = 255;
        } else if (actor.attrs[0] == 3) {
            label = 106;
            color = 255;
        } else {
            if (actor.attrs[0] == 5) {
                progress <<= 1;
                label = 111;
            } else if (GameState.missionType == 2 && GameState.missionTarget == actor) {
                label = 106;
            } else if (GameState.faction == 0) {
                label = 110;
            } else {
                label = 112;
            }
            color = 16746029;
        }
        int barWidth;
        // The width is progressValue * 16 / 500, 48 at 1500, and capped once it would exceed 48
        // (above 1531). For an actor with flags & 3 under 3 the cap also sets flag 0x4000000 on
        // it, clears the player's 0x2000000 bit and resets the actor's charge.
        if ((barWidth = (progress << 4) / 500) > 48) {
            barWidth = 48;
            if (onFoot) {
                actor.flags |= 0x4000000;
                GameState.player.flags &= 0xfdffffff;
                actor.charge = 0;
            }
        }
        GameState.screenGraphics.setColor(0xffffff);
        GameState.screenGraphics.fillRect(barX - 24 - 1, barY - 3, 50, 6);
        GameState.screenGraphics.setColor(color);
        GameState.screenGraphics.fillRect(barX - 24, barY - 2, barWidth, 4);
        // labelY is set 11 pixels above the bar.
        GameState.labelY = barY - 11;
        GameState.hudFont.drawText(GameState.getText(label), barX, barY - 4, Graphics.BOTTOM | Graphics.HCENTER);
        GameState.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Queues a status message. With urgent set, the message replaces the first
     * entry instead of being appended; the queue holds at most 5 entries.
     */
    static void pushMessage(String text, int unused, boolean urgent) {
        // Urgent: replaces slot 0 and restarts queueTimer, making a one-entry queue when it was
        // empty; the other queued entries stay.
        if (urgent) {
            GameState.queueTimer = 0;
            GameState.messages[0] = text;
            GameState.messageFlags[0] = 1;
            if (GameState.messageCount == 0) {
                GameState.messageCount = 1;
            }
            GameState.repaintFlags |= 1;
            return;
        }
        // Normal: appended at the end; when that would make six, dropMessage removes the oldest
        // until five remain. Example: with 5 queued the count becomes 6, one drop leaves 5 and the
        // text goes into slot 4.
        GameState.messageCount++;
        while (GameState.messageCount > 5) {
            dropMessage();
        }
        GameState.messages[GameState.messageCount - 1] = text;
        GameState.messageFlags[GameState.messageCount - 1] = 1;
        // Only a message that starts an empty queue resets queueTimer and requests a repaint.
        if (GameState.messageCount == 1) {
            GameState.queueTimer = 0;
            GameState.repaintFlags |= 1;
        }
    }

    /**
     * Drop the oldest message in the queue and compact the rest.
     */
    static void dropMessage() {
        // The shift always moves all five slots down one, whatever the count; the last slot keeps
        // its previous contents.
        if (GameState.messageCount <= 0) {
            return;
        }
        GameState.messageCount--;
        for (int i = 1; i < 5; i++) {
            GameState.messages[i - 1] = GameState.messages[i];
            GameState.messageFlags[i - 1] = GameState.messageFlags[i];
        }
        GameState.repaintFlags |= 1;
    }

    /**
     * Drops until the queue is empty; each drop sets repaint bit 1.
     */
    static void clearMessages() {
        for (; GameState.messageCount > 0;) {
            dropMessage();
        }
    }

    /**
     * Draws a downward pointing triangle with an outline; a negative size
     * flips it.
     */
    public static void drawArrow(Graphics g, int centreX, int tipY, boolean unused, int size, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        // half is half the size plus one in the sign of size; the tip sits at tipY.
        int half = size / 2 + (size >= 0 ? 1 : -1);
        int top = tipY - half;
        // Outline: a top edge size wide at tipY - half and two sides from one pixel beyond each
        // end to the tip. Example: size 10 gives half 6, a top edge from centreX - 5 to centreX +
        // 5 at tipY - 6, and sides from centreX - 6 and centreX + 6 to (centreX, tipY).
        g.drawLine(centreX - size / 2, top, centreX + size / 2, top);
        g.drawLine(centreX - size / 2 - (size >= 0 ? 1 : -1), top, centreX, top + half);
        g.drawLine(centreX + size / 2 + (size >= 0 ? 1 : -1), top, centreX, top + half);
        int fillTop = top + (size >= 0 ? 1 : -1);
        g.setColor(fillColor);
        // The fill uses innerSize = size reduced by 2 toward zero: vertical lines starting one row
        // inside the top edge, each shortened by its distance from the centre column.
        int innerSize = size - 2 * (size >= 0 ? 1 : -1);
        int innerHalf = half - (innerSize >= 0 ? 1 : -1);
        for (int column = 0; column != innerSize; column += innerSize >= 0 ? 1 : -1) {
            int lineX = centreX + column - innerSize / 2;
            g.drawLine(lineX, fillTop, lineX,
                    fillTop + innerSize - innerHalf - (column - innerSize / 2 > 0 ? column - innerSize / 2 : -(column - innerSize / 2)) * (innerSize >= 0 ? 1 : -1));
        }
    }

    /**
     * Clears the top and bottom bars, optionally draws the soft keys, and
     * clips to the play area.
     */
    public static void drawDialog(boolean showSoftKeys) {
        GameState.screenGraphics.setClip(0, 0, 240, 320);
        GameState.screenGraphics.setColor(0);
        GameState.screenGraphics.fillRect(0, 0, 240, 36);
        GameState.screenGraphics.fillRect(0, 294, 240, 26);
        if (showSoftKeys) {
            GameState.drawSoftKeys(GameState.screenGraphics, -1, -1, 85);
        }
        // The final clip spans y 18 to 294, intersected with the Sprite cache rectangle.
        int clipTop = 18 > Sprite.cacheTop ? 18 : Sprite.cacheTop;
        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
        int clipBottom = 294 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 294;
        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
    }

    /**
     * Drops the region cache and tile costs; terrainCost reads tileCosts, so it must be loaded
     * again before that is called.
     */
    static void resetCaches() {
        GameState.regionCache = null;
        GameState.tileCosts = null;
    }

    /**
     * Drops the tile grid together with its extra data and costs, but only when the grid is set,
     * so a second call does nothing.
     */
    static void releaseMaps() {
        if (GameState.tileGrid != null) {
            GameState.tileGrid = null;
            GameState.tileGridExtra = null;
            GameState.tileCosts = null;
        }
    }

    /**
     * Map blocks are 512 pixels square, 8 per row: index = x / 512 + 8 * (y / 512) in pixels.
     * Example: pixel (1100, 600) gives 2 + 8 = 10.
     */
    static int blockIndex(int x, int y) {
        return (x >> 8) / 512 + ((y >> 8) / 512 << 3);
    }

    /**
     * The low 5 bits of the block's areaMap entry, the block id that terrainCost uses to index
     * tileGrid.
     */
    static int tileType(int x, int y) {
        return GameState.areaMap[blockIndex(x, y)] & 0x1f;
    }

    /**
     * Bits 5 to 7 of the block's areaMap entry; refreshPrices and the market menu use it to pick a
     * priceTable row.
     */
    static int marketAt(int x, int y) {
        return GameState.areaMap[blockIndex(x, y)] >> 5 & 7;
    }

    /**
     * Terrain class at position (x, y) from the 16-pixel tile grid: 2 when
     * outside the map, 1 for an empty tile, otherwise the packed 2-bit value.
     */
    static int terrainCost(int x, int y) {
        if (x < 0 || y < 0) {
            return 2;
        }
        // Tiles are 16 pixels and the map is 256 x 160 tiles; 32 x 32 tiles form one block, with 8
        // blocks per areaMap row.
        int tileX = (x >> 8) / 16;
        int tileY = (y >> 8) / 16;
        if (tileX >= 256 || tileY >= 160) {
            return 2;
        }
        int blockX = tileX / 32;
        int blockY = tileY / 32;
        int cellX = tileX % 32;
        int cellY = tileY % 32;
        int block = GameState.areaMap[blockX + (blockY << 3)] & 0x1f;
        int tile;
        // tileGrid holds 1024 tile bytes per block id (block << 10), 32 per row; the value 255
        // marks an empty tile.
        if ((tile = GameState.tileGrid[(block << 10) + (cellX + (cellY << 5))] & 0xff) == 255) {
            return 1;
        }
        // tileCosts packs four 2-bit classes per entry, the first in the highest bits. Example:
        // tile 6 reads entry 1 with shift (3 - 2) * 2 = 2, that is bits 2 and 3.
        int shift = 3 - (tile & 3) << 1;
        return GameState.tileCosts[tile / 4] >> shift & 3;
    }

    /**
     * Saves screenId, screen, layout and cursor at the next stack level for popState; the new
     * screen starts with cursor 1 and frameIndex 0.
     */
    static void pushState() {
        GameState.stackDepth++;
        GameState.stateStack[GameState.stackDepth] = GameState.screenId;
        GameState.screenStack[GameState.stackDepth] = GameState.screen;
        GameState.layoutStack[GameState.stackDepth] = GameState.layout;
        GameState.cursorStack[GameState.stackDepth] = GameState.cursor;
        GameState.cursor = 1;
        GameState.frameIndex = 0;
    }

    /**
     * Restores the top saved screen through enterScreen, which rebuilds hidden flags and counts,
     * then pops. enterScreen still sees the old depth, so the saved screen id is included when it
     * works out inGameMenu.
     */
    static void popState() {
        GameState.screenId = GameState.stateStack[GameState.stackDepth];
        enterScreen(GameState.screenStack[GameState.stackDepth], GameState.cursorStack[GameState.stackDepth],
                GameState.layoutStack[GameState.stackDepth]);
        GameState.stackDepth--;
        GameState.frameIndex = 0;
    }

    /**
     * Pushes the current screen, then enters menu with cursor 1, which initialCursor and
     * enterScreen may move.
     */
    static void setScreen(int menu[], int layout[]) {
        pushState();
        enterScreen(menu, 1, layout);
    }

    /**
     * Index of the menu entry with the given command id, or -1.
     */
    private static int findIndex(int menu[], int command) {
        // Menu arrays hold a title word at 0, entries at 1 to length - 3 and the two soft keys at
        // the end. The low 16 bits of a word are its command id and the higher bits flags: 0x20000
        // hides an entry, 0x80000 makes it unselectable, 0x10000 makes handleCommand ignore it.
        for (int entry = 1; entry < menu.length - 2; entry++) {
            if ((menu[entry] & 0x0000ffff) == command) {
                return entry;
            }
        }

        return -1;
    }

    /**
     * Initial cursor for a screen: the listed screens always start at entry 2.
     */
    static int initialCursor(int menu[], int cursor) {
        if (menu != GameState.titleMenu && menu != GameState.newGameMenu && menu != GameState.quitMenu
                && menu != GameState.creditsMenu && menu != GameState.languageMenu && menu != GameState.aboutMenu
                && menu != GameState.instructionsMenu && menu != GameState.payMenu && menu != GameState.buyMenu
                && menu != GameState.sellMenu && menu != GameState.warningMenu && menu != GameState.confirmMenu
                && menu != GameState.raceMenu && menu != GameState.helpMenu) {
            return cursor;
        }
        return 2;
    }

    /**
     * Switches to a menu screen: updates the hidden flags of its entries,
     * picks the font and moves the cursor to a selectable entry.
     */
    static void enterScreen(int menu[], int cursor, int layout[]) {
        // frameIndex -1 and resetSelection prepare the screen for a fresh draw.
        GameState.frameIndex = -1;
        GameState.resetSelection();
        GameState.inGameMenu = false;
        // inGameMenu is true when screen 5 is anywhere in the stack; that selects smallFont,
        // otherwise menuFont becomes both currentFont and textFont.
        if (GameState.stackDepth > 0) {
            for (int k = 0; k <= GameState.stackDepth; k++) {
                if (GameState.stateStack[k] == 5) {
                    GameState.inGameMenu = true;
                    break;
                }
            }
        }
        if (GameState.inGameMenu) {
            GameState.currentFont = GameState.smallFont;
        } else {
            GameState.textFont = GameState.currentFont = GameState.menuFont;
        }
        int entry;
        // Main menu: entry 9 is hidden without a save and becomes the default cursor with one;
        // entry 10 stays hidden until progress 5 unless allUnlocked. The loop sets progress to the
        // highest mission whose 2-bit state has bit 0 set; mission 6, for example, is byte 1 at
        // shift 4.
        if (menu == GameState.mainMenu) {
            if ((entry = findIndex(menu, 9)) != -1) {
                if (!GameState.hasSave) {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                    if (cursor == 1) {
                        cursor = entry;
                    }
                }
            }
            if ((entry = findIndex(menu, 10)) != -1) {
                for (int mission = 0; mission < 38; mission++) {
                    if (((GameState.missionStates[mission / 4] & 0xff) >> (mission % 4 << 1) & 3 & 1) == 1) {
                        GameState.progress = mission;
                    }
                }
                if (!GameState.allUnlocked && GameState.progress < 5) {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                }
            }
            // Sound 0 is requested only when isSoundPlaying(255) reports nothing playing.
            if (!GameState.isSoundPlaying(255)) {
                GameState.requestSound(0);
            }
        }
        // Opening the pause menu sets gamePaused. Entry 81 shows only with briefing text, 17 only
        // during a race, 80 is hidden in a level and 83 is hidden for faction 1.
        if (menu == GameState.pauseMenu) {
            GameState.gamePaused = true;
            if ((entry = findIndex(menu, 81)) != -1) {
                if (GameState.briefingText == "") {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                }
            }
            if ((entry = findIndex(menu, 17)) != -1) {
                if (!GameState.raceActive) {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                }
            }
            if ((entry = findIndex(menu, 80)) != -1) {
                if (GameState.inLevel) {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                }
            }
            if ((entry = findIndex(menu, 83)) != -1) {
                if (GameState.faction == 1) {
                    menu[entry] |= 0x20000;
                } else {
                    menu[entry] &= ~0x20000;
                }
            }
        }
        // Options entry 36 is hidden before progress 4; bonus entry 174 before progress 26 and
        // extras entry 32 before 17, unless allUnlocked.
        if (menu == GameState.optionsMenu && (entry = findIndex(menu, 36)) != -1) {
            for (int mission = 0; mission < 38; mission++) {
                if (((GameState.missionStates[mission / 4] & 0xff) >> (mission % 4 << 1) & 3 & 1) == 1) {
                    GameState.progress = mission;
                }
            }

            if (GameState.progress < 4) {
                menu[entry] |= 0x20000;
            } else {
                menu[entry] &= ~0x20000;
            }
        }
        if (menu == GameState.bonusMenu && (entry = findIndex(menu, 174)) != -1) {
            if (!GameState.allUnlocked && GameState.progress < 26) {
                menu[entry] |= 0x20000;
            } else {
                menu[entry] &= ~0x20000;
            }
        }
        if (menu == GameState.extrasMenu && (entry = findIndex(menu, 32)) != -1) {
            if (!GameState.allUnlocked && GameState.progress < 17) {
                menu[entry] |= 0x20000;
            } else {
                menu[entry] &= ~0x20000;
            }
        }
        // The listed screens start at entry 2; any other keeps the cursor passed in.
        int startCursor = initialCursor(menu, cursor);
        // Market: sellPrices is the price row of the player's market, or row 0 in the special
        // mode, and each price in buyPrices is set to 4/5 of it. Example: price 50 gives 40. Only
        // the price halves are rewritten; the amount halves of buyBuffer keep their values.
        if (menu == GameState.marketMenu) {
            if (GameState.marketMode >= 0) {
                GameState.sellPrices = GameState.priceTable[marketAt(GameState.player.x, GameState.player.y)];
            } else {
                GameState.sellPrices = GameState.priceTable[0];
            }
            GameState.buyPrices = GameState.buyBuffer;
            for (int item = 0; item < 7; item++) {
                GameState.buyPrices[item << 1] = (short) ((GameState.sellPrices[item << 1] << 2) / 5);
            }

            GameState.tradeStep = 0;
        }
        // Weapon shop entry 256 is visible only while both stock counters of the current item are
        // below 10.
        if (menu == GameState.weaponShopMenu && (entry = findIndex(menu, 256)) != -1) {
            if (GameState.stockWorld[GameState.itemIndex] < 10
                    && GameState.stockMission[GameState.itemIndex] < 10) {
                menu[entry] &= ~0x20000;
            } else {
                menu[entry] |= 0x20000;
            }
        }
        GameState.screen = menu;
        GameState.layout = layout;
        GameState.cursor = startCursor;
        GameState.hoverIndex = -1;
        GameState.visibleCount = 0;
        GameState.selectableCount = 0;
        // visibleCount counts entries without 0x20000; selectableCount those also without 0x80000.
        for (int i = 1; i <= GameState.screen.length - 3; i++) {
            if ((GameState.screen[i] & 0x20000) == 0) {
                GameState.visibleCount++;
                if ((GameState.screen[i] & 0x80000) == 0) {
                    GameState.selectableCount++;
                }
            }
        }

        // The cursor moves forward, wrapping to 1, past entries with either flag in 0xa0000; the
        // selectableCount guard keeps this from looping forever when none can be selected.
        if (GameState.selectableCount > 0) {
            while ((GameState.screen[GameState.cursor] & 0xa0000) != 0) {
                if (++GameState.cursor > GameState.screen.length - 3) {
                    GameState.cursor = 1;
                }
            }
        }
        // The last two words are the right and left soft keys, in that order.
        GameState.rightSoftKey = GameState.screen[GameState.screen.length - 2];
        GameState.leftSoftKey = GameState.screen[GameState.screen.length - 1];
    }

    /**
     * A text id of 7 leaves that side empty; the left label is anchored at (3, 317), the right at
     * (237, 317).
     */
    static void drawSoftKeys(Graphics g, int rightText, int leftText) {
        if (leftText != 7) {
            GameState.currentFont.setPalette(0);
            GameState.currentFont.drawText(GameState.getText(leftText), 3, 317, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightText != 7) {
            GameState.currentFont.setPalette(0);
            GameState.currentFont.drawText(GameState.getText(rightText), 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Palette 1 for shop, market and garage entries and for entries flagged 0x10000 on other
     * screens; 3 otherwise.
     */
    private static int entryPalette(int entry) {
        int size;
        if (GameState.screen != GameState.shopMenu && GameState.screen != GameState.marketMenu
                && GameState.screen != GameState.garageMenu) {
            if ((entry & 0x10000) != 0) {
                size = 1;
            } else {
                size = 3;
            }
        } else {
            size = 1;
        }
        return size;
    }

    /**
     * Commands 162 to 168 are the 7 market items and map to icon groups 1 to 7 of sprite sheet 0;
     * any other command gives -1 and is drawn as text.
     */
    private static int itemSlot(int command) {
        if (command >= 162 && command <= 168) {
            return 1 + (command - 162);
        }
        return -1;
    }

    /**
     * Draws the title and all visible entries of the current menu screen.
     */
    static void drawMenuList(Graphics g) {
        if (GameState.quitting) {
            return;
        }
        // Title id 7 means no title. The title wraps at 206 pixels in game menus or 210 otherwise
        // and is placed by layout[0], layout[1] and layout[2] (x, y, anchor).
        if ((GameState.screen[0] & 0x0000ffff) != 7) {
            Sprite titleFont;
            (titleFont = GameState.currentFont).setPalette(GameState.screen == GameState.infoMenu ? 0 : 3);
            titleFont.setLineSpacing(4);
            String title = itemText(GameState.screen[0]);
            titleFont.drawWrappedText(title, titleFont.wrapText(title, GameState.inGameMenu ? 206 : 210, 320), GameState.layout[0],
                    GameState.layout[1], 0, -1, GameState.layout[2]);
        }
        // layout holds x, y and anchor per visible row, row 0 being the title; hidden entries take
        // no row, so row only advances for visible ones.
        int lastEntry = GameState.screen.length - 3;
        int row = 1;
        for (int entry = 1; entry <= lastEntry; entry++) {
            int item;
            if (((item = GameState.screen[entry]) & 0x20000) == 0) {
                int x = GameState.layout[row * 3];
                int y = GameState.layout[row * 3 + 1];
                Sprite font;
                (font = GameState.currentFont).setPalette(entryPalette(item));
                if (entry == GameState.cursor) {
                    font = GameState.currentFont;
                }
                int icon;
                if ((icon = itemSlot(item & 0x0000ffff)) >= 0) {
                    GameState.sprites[0].drawPart(icon, 0, x, y, 0);
                } else {
                    font.drawText(itemText(item & 0x0000ffff), x, y, GameState.layout[row * 3 + 2]);
                }
                row++;
            }
        }
    }

    /**
     * Draws one menu entry, optionally redrawing the background behind it,
     * with the selection highlight.
     */
    static void drawMenuEntry(Graphics g, int entry, boolean redrawBackground) {
        if (GameState.quitting) {
            return;
        }
        if (GameState.selectableCount <= 0) {
            return;
        }
        if (entry < 0) {
            return;
        }
        int item = GameState.screen[entry];
        int row = entry;
        for (int k = 1; k < entry; k++) {
            if ((GameState.screen[k] & 0x20000) != 0) {
                row--;
            }
        }

        // The layout row excludes hidden entries, hence the count of hidden ones before entry.
        int x = GameState.layout[row * 3];
        int y = GameState.layout[row * 3 + 1];
        int anchor = GameState.layout[row * 3 + 2];
        int palette;
        if (entry == GameState.hoverIndex) {
            palette = entryPalette(item);
        } else if (GameState.screen != GameState.shopMenu && GameState.screen != GameState.marketMenu
                && GameState.screen != GameState.garageMenu) {
            if ((item & 0x10000) != 0) {
                palette = 1;
            } else {
                palette = 0;
            }
        } else {
            palette = 0;
        }
        GameState.palette = palette;
        if (redrawBackground) {
            int top = y;
            // The row height is 22 for shop and market, 80 for garage and 14 elsewhere, plus 6 in
            // the compact layout; top moves up by half or all of it for centred or bottom anchors.
            int height = (GameState.screen == GameState.shopMenu ? 22
                    : GameState.screen == GameState.marketMenu ? 22
                            : GameState.screen == GameState.garageMenu ? 80 : 14)
                    + (GameState.layout == GameState.compactLayout ? 6 : 0);
            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                top -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
                top -= height;
            }
            // The cache rectangle and clip are set again before each of the three background
            // calls, since drawMenuHeader changes the clip and drawMenuBorder must get the entry's
            // clip back.
            Sprite.cacheLeft = 0;
            Sprite.cacheTop = top;
            Sprite.cacheRight = 240;
            Sprite.cacheBottom = height;
            g.setClip(0, top, 240, height);
            drawMenuBackground(g);
            Sprite.cacheLeft = 0;
            Sprite.cacheTop = top;
            Sprite.cacheRight = 240;
            Sprite.cacheBottom = height;
            g.setClip(0, top, 240, height);
            drawMenuHeader(g, true);
            Sprite.cacheLeft = 0;
            Sprite.cacheTop = top;
            Sprite.cacheRight = 240;
            Sprite.cacheBottom = height;
            g.setClip(0, top, 240, height);
            drawMenuBorder(g);
        }
        int icon;
        if ((icon = itemSlot(item & 0x0000ffff)) >= 0) {
            GameState.sprites[0].drawPart(icon, 0, x, y, 0);
            return;
        }
        String text;
        if (GameState.cursor == entry) {
            text = itemText(item & 0x0000ffff);
        } else {
            text = itemText(item & 0x0000ffff);
        }
        // measureText sets Sprite.lastTextHeight, which positions the highlight below.
        GameState.currentFont.measureText(text);
        GameState.currentFont.setPalette(palette);
        int textTop = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            textTop -= Sprite.lastTextHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            textTop -= Sprite.lastTextHeight >> 1;
        }
        // The hovered entry gets the background sprite redrawn behind it (except in game menus and
        // on the title screen). Other entries get a highlight bar 216 or 240 pixels wide on
        // screens that have one; -1 means none.
        if (entry == GameState.hoverIndex) {
            g.setClip(0, textTop - 2, 240, Sprite.lastTextHeight + 4);
            if (!GameState.inGameMenu && GameState.screen != GameState.titleMenu) {
                GameState.backgroundSprite.drawSprite(0, 120, 160, 0);
            }
            g.setClip(0, 0, 240, 320);
        } else {
            int barWidth;
            if ((barWidth = GameState.screen != GameState.titleMenu && GameState.screen != GameState.mainMenu
                    && GameState.screen != GameState.extrasMenu && GameState.screen != GameState.creditsMenu
                    && GameState.screen != GameState.gameOverMenu && GameState.screen != GameState.newGameMenu
                    && GameState.screen != GameState.instructionsMenu && GameState.screen != GameState.payMenu
                    && GameState.screen != GameState.noticeMenu && GameState.screen != GameState.missionMenu
                    && GameState.screen != GameState.confirmMenu && GameState.screen != GameState.warningMenu
                    ? GameState.screen != GameState.optionsMenu && GameState.screen != GameState.aboutMenu
                            && GameState.screen != GameState.helpMenu
                            ? GameState.screen != GameState.pauseMenu && GameState.screen != GameState.quitMenu
                                    && GameState.screen != GameState.bonusMenu && GameState.screen != GameState.raceMenu
                                    && GameState.screen != GameState.buyMenu && GameState.screen != GameState.sellMenu
                                    && GameState.screen != GameState.weaponShopMenu ? -1 : 216
                            : GameState.inGameMenu ? 216 : 240
                    : 240) != -1) {
                g.setColor(16711680);
                g.fillRect(120 - barWidth / 2 + 1, textTop - 2, barWidth - 2, Sprite.lastTextHeight + 4);
            }
        }
        GameState.currentFont.drawText(text, x, y, anchor);
    }

    /**
     * Builds the label of an entry: 34, 35 and 36 append the sound level (text 37 + level),
     * vibration (42 on, 41 off) and control scheme (44 - scheme); 237 shows dealText; 255 and 256
     * use the current itemIndex, 256 with its price in parentheses.
     */
    private static String itemText(int command) {
        if (command == 34) {
            return (new StringBuffer()).append(GameState.getText(command)).append(
                    GameState.getText(37 + GameState.soundLevel)).toString();
        }
        if (command == 35) {
            return (new StringBuffer()).append(GameState.getText(command)).append(
                    GameState.vibrationEnabled ? GameState.getText(42) : GameState.getText(41)).toString();
        }
        if (command == 36) {
            return (new StringBuffer()).append(GameState.getText(command)).append(
                    GameState.getText(44 - GameState.controlScheme)).toString();
        }
        if (command == 237) {
            return GameState.getText(GameState.dealText);
        }
        if (command == 255) {
            return GameState.getText(243 + GameState.itemIndex);
        }
        if (command == 256) {
            return (new StringBuffer()).append(GameState.getText(256)).append("(").append(
                    GameState.formatMoney(GameState.itemPrices[GameState.itemIndex * 3 + 2])).append(")")
                    .toString();
        }
        return GameState.getText(command);
    }

    /**
     * Soft key 47 (run the cursor entry, see handleCommand 47) is hidden by setting it to 7 when
     * the cursor entry has flag 0x10000, which handleCommand ignores anyway.
     */
    static void drawMenuFooter(Graphics g) {
        GameState.rightSoftKey = GameState.screen[GameState.screen.length - 2];
        GameState.leftSoftKey = GameState.screen[GameState.screen.length - 1];
        if ((GameState.screen[GameState.cursor] & 0x10000) != 0) {
            if (GameState.rightSoftKey == 47) {
                GameState.rightSoftKey = 7;
            }
            if (GameState.leftSoftKey == 47) {
                GameState.leftSoftKey = 7;
            }
        }
        if (GameState.inGameMenu) {
            g.setClip(0, 306, 240, 14);
        }
        g.setClip(0, 0, 240, 320);
        drawSoftKeys(g, GameState.rightSoftKey, GameState.leftSoftKey);
    }

    /**
     * Executes a menu command.
     */
    static void handleCommand(int command) {
        // Words flagged 0x10000 are inert; only the low 16 bits select the action.
        if ((command & 0x10000) != 0) {
            return;
        }
        int id;
        switch (id = command & 0x0000ffff) {
            case 3:
            case 4:
                GameState.soundLevel = 3 * (id - 3);
                GameState.syncSaveRecord(true);
                GameState.requestSound(0);
                GameState.setState(2);
                break;

            case 8:
                if (GameState.hasSave) {
                    setScreen(GameState.newGameMenu, GameState.menuSizes);
                    break;
                }
                GameState.resetGame();
                Game.stopAll();
                break;

            case 9:
                Game.stopAll();
                break;

            case 10:
                setScreen(GameState.extrasMenu, GameState.menuSizes);
                break;

            case 12:
                if (GameState.inGameMenu) {
                    setScreen(GameState.optionsMenu, GameState.compactLayout);
                    break;
                }
                setScreen(GameState.optionsMenu, GameState.menuSizes);
                break;

            case 13:
                GameState.openTextPages(0, 0, 13);
                break;

            case 14:
                pushState();
                loadCredits();
                break;

            case 15:
                if (GameState.inGameMenu) {
                    setScreen(GameState.helpMenu, GameState.compactLayout);
                    break;
                }
                setScreen(GameState.helpMenu, GameState.menuSizes);
                break;

            case 17:
                setScreen(GameState.raceMenu, GameState.compactLayout);
                break;

            case 18:
                if (GameState.missionIndex != -1) {
                    GameState.factionProgress[GameState.faction] = GameState.currentProgress;
                }
                GameState.inLevel = false;
                GameState.drawGraphics.setClip(0, 0, 240, 320);
                GameState.drawGraphics.setColor(0);
                GameState.drawGraphics.fillRect(0, 0, 240, 320);
                GameState.setState(4);
                break;

            case 19:
            case 21:
            case 24:
            case 30:
            case 45:
            case 46:
            case 79:
            case 104:
            case 133:
            case 134:
            case 250:
            case 254:
            case 262:
            case 381:
            case 384:
            case 387:
            case 388:
                if (GameState.tradeStep != 1 && GameState.tradeStep != 2) {
                    if (GameState.confirmPending) {
                        GameState.confirmPending = false;
                        GameState.pendingState = 1;
                        break;
                    }
                    if (GameState.screen == GameState.garageMenu) {
                        GameState.player.x = GameState.zoneX - (GameState.zoneW << 8);
                        GameState.targetX = GameState.player.originX() - 30720;
                        GameState.targetY = GameState.player.originY() - 35328;
                        setCamera(GameState.targetX, GameState.targetY);
                    }
                    if (id == 387 || id == 384) {
                        popState();
                    }
                    if (id == 134) {
                        // The prompt closes first (as for 253): a briefing that the mission opens stays on top.
                        resetEffects();
                        popState();
                        Game.loadArea(GameState.areaId, 3);
                        GameState.clearInput();
                        break;
                    }
                    if (id == 133) {
                        GameState.raceActive = false;
                        Game.endMission();
                        GameState.missionIndex = -1;
                        GameState.raceIndex = -1;
                    }
                    if (GameState.screen == GameState.missionMenu && GameState.missionIndex >= 0) {
                        clearActorsAll(false);
                        Game.endMission();
                    }
                    popState();
                    if (GameState.inGameMenu) {
                        if (GameState.stackDepth <= 0) {
                            GameState.gamePaused = false;
                            GameState.inGameMenu = false;
                        }
                        GameState.prevCamX = -1;
                        GameState.prevCamY = -1;
                        GameState.drawScreen();
                    }
                    GameState.repaintFlags = -1;
                    break;
                }
                GameState.tradeStep = 0;
                GameState.frameIndex = -1;
                break;

            case 22:
                if (GameState.missionIndex != -1) {
                    GameState.factionProgress[GameState.faction] = GameState.currentProgress;
                }
                GameState.syncSaveRecord(true);
                clearLists();
                GameState.layerHeads = null;
                GameState.resources = null;
                GameState.tileImages = null;
                GameState.backgroundSprite = null;
                GameState.quitting = true;
                break;

            case 25:
                if (GameState.missionIndex != -1) {
                    Game.endMission();
                }
                popState();
                GameState.raceActive = false;
                GameState.raceIndex = -1;
                handleCommand(79);
                break;

            case 27:
                GameState.dealerOpen = false;
                popState();
                break;

            case 28:
                popState();
                GameState.messageText = "";
                GameState.wrappedText = null;
                handleCommand(19);
                GameState.sprites[3] = null;
                break;

            case 29:
                setScreen(GameState.newGameMenu, GameState.menuSizes);
                break;

            case 31:
                GameState.resetGame();
                Game.stopAll();
                break;

            case 32:
                GameState.setupGame(false);
                pushState();
                GameState.setState(16);
                break;

            case 33:
                GameState.dealerType = 8;
                GameState.titleTextId = -1;
                Game.startKeyPadRound();
                GameState.dealerOpen = true;
                pushState();
                GameState.setState(15);
                break;

            case 34:
                GameState.cycleVolume();
                GameState.frameIndex = 0;
                break;

            case 35:
                GameState.vibrationEnabled = !GameState.vibrationEnabled;
                GameState.frameIndex = 0;
                GameState.vibrate(200);
                break;

            case 36:
                GameState.controlScheme = (byte) (1 - GameState.controlScheme);
                GameState.frameIndex = 0;
                break;

            // The sound level menu (15): entry 37 + n sets level n, as 34 cycles it, and leaves.
            case 37:
            case 38:
            case 39:
            case 40:
                GameState.soundLevel = id - 37;
                GameState.stopSoundIf(255);
                handleCommand(46);
                break;

            case 47:
                if (GameState.selectableCount > 0) {
                    handleCommand(GameState.screen[GameState.cursor]);
                }
                break;

            case 80:
                pushState();
                GameState.setState(12);
                break;

            case 81:
                GameState.scrollLine = 0;
                pushState();
                GameState.setState(14);
                break;

            case 82:
                setScreen(GameState.quitMenu, GameState.compactLayout);
                break;

            case 83:
                pushState();
                GameState.setState(18);
                GameState.repaintFlags = -1;
                break;

            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
                if (GameState.tradeStep == 2) {
                    int sign = 1;
                    // Each item uses two shorts, price then amount; selling flips the sign.
                    int slot = id - 162 << 1;
                    if (!GameState.buying) {
                        sign = -1;
                    }
                    if (sign > 0 && GameState.tradeAmount > 0) {
                        GameState.buyPrices[slot] = (short) ((GameState.sellPrices[slot] << 2) / 5);
                    }
                    GameState.buyPrices[slot + 1] += sign * GameState.tradeAmount;
                    GameState.sellPrices[slot + 1] -= sign * GameState.tradeAmount;
                    if (GameState.missionType == 34 && id == 162) {
                        if (GameState.buying) {
                            GameState.bonus -= GameState.sellPrices[slot] * GameState.tradeAmount;
                        } else {
                            GameState.bonus += GameState.buyPrices[slot] * GameState.tradeAmount;
                        }
                    }
                    int market = marketAt(GameState.player.x, GameState.player.y);
                    int entry = slot / 2 * 3 + market;
                    if (GameState.marketPrices[(entry << 2) + 3] == 0) {
                        GameState.marketPrices[(entry << 2) + 2] -= sign * GameState.tradeAmount;
                        if (GameState.marketPrices[(entry << 2) + 2] == 0) {
                            GameState.marketPrices[(entry << 2) + 2] = -1;
                        }
                    }
                    if (sign == -1) {
                        GameState.sellPrices[14] += sign * (GameState.buyPrices[slot] * GameState.tradeAmount);
                        Game.addMoney(-(sign * (GameState.buyPrices[slot] * GameState.tradeAmount)));
                    } else {
                        GameState.sellPrices[14] += sign * (GameState.sellPrices[slot] * GameState.tradeAmount);
                        Game.addMoney(-(sign * (GameState.sellPrices[slot] * GameState.tradeAmount)));
                    }
                    if (GameState.buyPrices[slot + 1] == 0) {
                        GameState.buyPrices[slot] = 0;
                    }
                    GameState.tradeStep = 0;
                    GameState.frameIndex = -1;
                    break;
                }
                if (GameState.tradeStep == 1) {
                    GameState.tradeStep = 2;
                    GameState.tradeAmount = 0;
                    GameState.pendingState = 1;
                    break;
                }
                if (GameState.sellPrices[(GameState.cursor - 1 << 1) + 1] <= 0
                        && GameState.buyPrices[(GameState.cursor - 1 << 1) + 1] <= 0) {
                    break;
                }
                if (GameState.marketMode == 2) {
                    if (GameState.sellPrices[(GameState.cursor - 1 << 1) + 1] > 0) {
                        GameState.buying = true;
                        GameState.tradeStep = 2;
                        GameState.tradeAmount = 0;
                        GameState.pendingState = 1;
                    }
                    break;
                }
                GameState.tradeStep = 1;
                if (GameState.sellPrices[(GameState.cursor - 1 << 1) + 1] > 0) {
                    GameState.buying = true;
                    break;
                }
                GameState.buying = false;
                break;

            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 237:
                if (GameState.confirmPending) {
                    if (!GameState.buying) {
                        GameState.confirmPending = false;
                        GameState.pendingState = 1;
                        break;
                    }
                    if (id == 196) {
                        if ((GameState.heroHealth += 30) > 100) {
                            GameState.heroHealth = 100;
                        }
                        GameState.player.stats[0] = GameState.heroHealth;
                    }
                    if (id == 197) {
                        GameState.wantedLevel = 0;
                        GameState.wantedTimer = 0;
                    }
                    if (id >= 198 && id <= 200) {
                        int weapon = 2;
                        if (id == 199) {
                            weapon = 3;
                        }
                        if (id == 200) {
                            weapon = 4;
                        }
                        // One more clip; the round count is set to a full pack.
                        GameState.weaponAmmo[GameState.faction][weapon] = (GameState.weaponAmmo[GameState.faction][weapon] + 262144
                                & ~0xffff) + GameState.ammoPacks[weapon];
                        if (GameState.onFoot && GameState.player.attrs[3] < weapon) {
                            GameState.player.attrs[3] = (byte) weapon;
                        }
                    }
                    if (id == 201) {
                        Game.grantItem(35);
                    }
                    if (id == 237) {
                        Game.addMoney(-GameState.dealPrice);
                    } else {
                        Game.addMoney(-GameState.shopPrices[id - 196 << 1] * 100);
                    }
                    GameState.confirmPending = false;
                    GameState.frameIndex = -1;
                    if (id == 237) {
                        GameState.targetItem = -1;
                        popState();
                        GameState.inGameMenu = false;
                    }
                    break;
                }
                if (id == 196 && GameState.heroHealth >= 100) {
                    GameState.notice = 220;
                    return;
                }
                if (id == 197 && GameState.wantedLevel < 1) {
                    GameState.notice = 219;
                    return;
                }
                if (id == 201 && GameState.itemCount >= 3) {
                    GameState.notice = 224;
                    return;
                }
                int price;
                if (id == 237) {
                    price = GameState.dealPrice;
                } else {
                    price = GameState.shopPrices[id - 196 << 1] * 100;
                }
                if (GameState.cashTotals[GameState.faction] + GameState.credit < price) {
                    GameState.notice = 217;
                    break;
                }
                GameState.notice = -1;
                GameState.confirmPending = true;
                GameState.buying = true;
                GameState.pendingState = 1;
                GameState.clearInput();
                break;

            case 251:
                if (GameState.debt <= GameState.cashTotals[GameState.faction] + GameState.credit) {
                    Game.addMoney(-GameState.debt);
                    GameState.debt = -1;
                } else {
                    pushMessage(GameState.getText(217), 1, false);
                }
                handleCommand(19);
                break;

            case 253:
                popState();
                GameState.inGameMenu = false;
                if (GameState.cashTotals[GameState.faction] >= 1000) {
                    GameState.cashTotals[GameState.faction] -= 1000;
                    GameState.gamePaused = false;
                    Game.loadArea(GameState.areaId, 3);
                    break;
                }
                pushMessage(GameState.getText(217), 1, true);
                break;

            case 256:
                clearMessages();
                if (GameState.itemPrices[GameState.itemIndex * 3 + 2] > GameState.cashTotals[GameState.faction]
                        + GameState.credit) {
                    pushMessage(GameState.getText(217), 1, true);
                } else {
                    Game.addMoney(-GameState.itemPrices[GameState.itemIndex * 3 + 2]);
                    if (GameState.missionIndex != -1) {
                        GameState.stockMission[GameState.itemIndex]++;
                    } else {
                        GameState.stockWorld[GameState.itemIndex]++;
                    }
                    pushMessage(GameState.getText(258), 1, true);
                }
                popState();
                GameState.repaintFlags = -1;
                break;

            case 257:
                setScreen(GameState.sellMenu, GameState.tradeLayout);
                break;

            case 263:
                if (GameState.missionIndex >= 0 && GameState.licenseMission[GameState.itemIndex] == 1
                        || GameState.licenseWorld[GameState.itemIndex] == 1) {
                    if (GameState.missionIndex >= 0) {
                        GameState.licenseMission[GameState.itemIndex] = 0;
                    } else {
                        GameState.licenseWorld[GameState.itemIndex] = 0;
                    }
                    Game.addMoney(GameState.itemPrices[GameState.itemIndex * 3] * 100);
                    byte stock = GameState.stockWorld[GameState.itemIndex];
                    if (GameState.missionIndex != -1) {
                        stock = GameState.stockMission[GameState.itemIndex];
                    }
                    Game.addMoney(GameState.itemPrices[GameState.itemIndex * 3 + 2] * stock);
                    GameState.stockMission[GameState.itemIndex] = 0;
                    GameState.stockWorld[GameState.itemIndex] = 0;
                    clearMessages();
                    pushMessage(GameState.getText(260), 1, true);
                    popState();
                } else {
                    if (GameState.missionIndex >= 0) {
                        GameState.licenseMission[GameState.itemIndex] = 1;
                    } else {
                        GameState.licenseWorld[GameState.itemIndex] = 1;
                    }
                    Game.addMoney(-GameState.itemPrices[GameState.itemIndex * 3] * 100);
                }
                handleCommand(79);
                break;

            case 265:
                popState();
                GameState.repaintFlags = -1;
                if ((GameState.targetActor.flags & 0x20000) != 0) {
                    GameState.priceTable[0][14] = GameState.targetActor.stats[6];
                    setScreen(GameState.marketMenu, GameState.marketLayout);
                    GameState.setState(3);
                }
                break;

            case 266:
                if (GameState.titleTextId == -1) {
                    GameState.titleTextId = 379;
                }
                if (GameState.dealerType == 0) {
                    GameState.dealerType = 8;
                }
                Game.startKeyPadRound();
                GameState.inGameMenu = true;
                GameState.dealerOpen = true;
                GameState.setState(15);
                break;

            case 268:
                GameState.resetGame();
                GameState.drawGraphics.setClip(0, 0, 240, 320);
                GameState.drawGraphics.setColor(0);
                GameState.drawGraphics.fillRect(0, 0, 240, 320);
                GameState.screen = GameState.quitMenu;
                GameState.setState(4);
                break;

            case 269:
                GameState.tutorialActive = false;
                Game.clearTutorial();
                GameState.syncSaveRecord(true);
                popState();
                break;

            case 382:
                if (GameState.cashTotals[GameState.faction] + GameState.credit >= 100
                        * GameState.speedLevels[GameState.speedIndex]) {
                    GameState.setState(15);
                    GameState.dealerStock = 50;
                    GameState.dealerCash = 50;
                    Game.addMoney(-100 * GameState.speedLevels[GameState.speedIndex]);
                    GameState.speedIndex++;
                    break;
                }
                pushMessage(GameState.getText(217), 1, true);
                handleCommand(19);
                break;

            case 385:
                GameState.resetBoard();
                popState();
                break;

            default:
                break;
        }
        if (id != 4 && id != 46) {
            GameState.requestSound(4);
        }
    }

    static void drawMenuBackground(Graphics g) {
        if (GameState.screen == GameState.shopMenu) {
            GameState.palette = 1;
            Game.drawPanel(g, GameState.panels[3]);
            Game.drawPanel(g, GameState.panels[4]);
            Game.drawPanel(g, GameState.panels[GameState.confirmPending ? 7 : 5]);
            return;
        }
        if (GameState.screen == GameState.marketMenu) {
            GameState.palette = 1;
            Game.drawPanel(g, GameState.panels[8]);
            Game.drawPanel(g, GameState.panels[9]);
            return;
        }
        if (GameState.screen == GameState.garageMenu) {
            GameState.palette = 1;
            Game.drawPanel(g, GameState.panels[12]);
            Game.drawPanel(g, GameState.panels[13]);
            return;
        }
        if (GameState.screen != GameState.creditsMenu
                && GameState.screen != GameState.instructionsMenu
                && GameState.screen != GameState.aboutMenu) {
            g.setColor(63);
            g.fillRect(0, 0, 240, 320);
            if (GameState.screen == GameState.payMenu) {
                fillBand(98, 222);
                GameState.sprites[11].drawSprite(22, 120, 152, 0);
                GameState.currentFont.setPalette(0);
                GameState.currentFont.drawText(GameState.formatMoney(GameState.debt), 120, 164, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            if (GameState.screen == GameState.warningMenu
                    || GameState.screen == GameState.noticeMenu
                    || GameState.screen == GameState.missionMenu
                    || GameState.screen == GameState.confirmMenu) {
                fillBand(108, 212);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    static void drawMenuHeader(Graphics g, boolean redrawBackground) {
        if (GameState.screen == GameState.shopMenu) {
            if (redrawBackground) {
                Game.drawPanel(g, GameState.panels[3]);
            }
            g.setColor(pulseColor());
            g.fillRect(5, 78 + GameState.cursor * 22, 230, 22);
            Game.drawPanel(g, GameState.panels[6]);
            return;
        }
        if (GameState.screen == GameState.marketMenu) {
            if (redrawBackground) {
                Game.drawPanel(g, GameState.panels[8]);
            }
            saveClip();
            g.setClip(0, 0, 240, 320);
            if (GameState.tradeStep == 0) {
                g.setColor(pulseColor());
                g.fillRect(5, 78 + GameState.cursor * 22, 230, 22);
            } else if (GameState.tradeStep == 1) {
                drawTwoButtons(159, 160, GameState.buying ? 0 : 1, true,
                        GameState.sellPrices[(GameState.cursor - 1 << 1) + 1] != 0,
                        GameState.buyPrices[(GameState.cursor - 1 << 1) + 1] != 0);
            } else if (GameState.tradeStep == 2) {
                drawTwoButtons(159, 160, GameState.buying ? 0 : 1, false,
                        GameState.sellPrices[(GameState.cursor - 1 << 1) + 1] != 0,
                        GameState.buyPrices[(GameState.cursor - 1 << 1) + 1] != 0);
                g.setColor(pulseColor());
                g.fillRect(49, 52, 90, 16);
                GameState.currentFont.drawText((new StringBuffer()).append("").append(GameState.tradeAmount)
                        .toString(), 94, 60, Graphics.VCENTER | Graphics.HCENTER);
            }
            restoreClip();
            Game.drawPanel(g, GameState.panels[10]);
            return;
        }
        if (GameState.screen == GameState.garageMenu) {
            if (redrawBackground) {
                Game.drawPanel(g, GameState.panels[12]);
            }
            g.setColor(pulseColor());
            g.fillRect(5, 100 + (GameState.cursor - 1) * 80, 230, 80);
            Game.drawPanel(g, GameState.panels[14]);
            return;
        }
        if (GameState.screen != GameState.creditsMenu
                && GameState.screen != GameState.instructionsMenu
                && GameState.screen != GameState.payMenu
                && GameState.screen != GameState.noticeMenu
                && GameState.screen != GameState.warningMenu
                && GameState.screen != GameState.missionMenu
                && GameState.screen != GameState.confirmMenu
                && GameState.screen != GameState.infoMenu) {
            int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
            g.setClip(0, clipTop, 240 > Sprite.cacheRight ? Sprite.cacheRight : 240,
                    (320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320) - clipTop);
            g.setColor(0);
            g.fillRect(0, 0, 240, 18);
            g.fillRect(0, 294, 240, 26);
            int firstRow = -1;
            int lastRow = -1;
            for (int entry = 0; entry <= GameState.screen.length - 3; entry++) {
                if ((GameState.screen[entry] & 0x20000) == 0) {
                    if (firstRow == -1 && (GameState.screen[entry] & 0x0000ffff) != 7) {
                        firstRow = entry;
                    }
                    lastRow++;
                }
            }

            int boxTop = GameState.layout[firstRow * 3 + 1] - 20;
            int boxBottom = GameState.layout[lastRow * 3 + 1] + 20;
            g.setColor(0);
            g.fillRect(12, boxTop, 216, boxBottom - boxTop);
            g.setColor(0xffffff);
            g.drawRect(12, boxTop, 216, boxBottom - boxTop);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 18);
            g.fillRect(0, 294, 240, 26);
            if (GameState.screen == GameState.infoMenu) {
                fillBand(80, 240);
                return;
            }
        }
    }

    static void drawMenuBorder(Graphics g) {
        if (GameState.screen != GameState.shopMenu && GameState.screen != GameState.garageMenu) {
            if (GameState.screen == GameState.marketMenu) {
                GameState.palette = 0;
                if (GameState.tradeStep == 2) {
                    Game.drawPanel(g, GameState.panels[11]);
                } else {
                    Game.drawPanel(g, GameState.panels[5]);
                }
            }
        } else {
            GameState.palette = 0;
            Game.drawPanel(g, GameState.panels[GameState.confirmPending ? 7 : 5]);
        }
        if (GameState.screen == GameState.buyMenu
                || GameState.screen == GameState.sellMenu || GameState.screen == GameState.infoMenu) {
            GameState.currentFont.setPalette(0);
            String text = (new StringBuffer()).append(GameState.getText(243 + GameState.itemIndex)).append(
                    " (").append(GameState.formatMoney(GameState.itemPrices[GameState.itemIndex * 3] * 100)).append(")")
                    .toString();
            short breaks[] = GameState.hudFont.wrapText(text, 206, 320);
            GameState.hudFont.drawWrappedText(text, breaks, 120, 154, 0, -1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void prepareMenuBuffer(boolean unused) {
        GameState.drawGraphics.setClip(0, 0, 240, 320);

        if (GameState.screenId == 10) {
            GameState.drawGraphics.setColor(0xff000000);
            GameState.drawGraphics.fillRect(0, 0, 240, 320);
            return;
        }
        GameState.drawGraphics.setColor(0);
        GameState.drawGraphics.fillRect(0, 0, 240, 320);

        boolean withBackground = GameState.screen == GameState.mainMenu
                || GameState.screen == GameState.optionsMenu
                || GameState.screen == GameState.newGameMenu
                || GameState.screen == GameState.extrasMenu
                || GameState.screen == GameState.helpMenu
                || GameState.screen == GameState.creditsMenu
                || GameState.screen == GameState.aboutMenu
                || GameState.screen == GameState.instructionsMenu;
        if (withBackground) {
            GameState.drawGraphics.setClip(0, 0, 240, 320);
            GameState.drawGraphics.setColor(0);
            GameState.drawGraphics.fillRect(0, 0, 240, 320);
            GameState.backgroundSprite.drawSprite(0, 120, 160, 0);
        }
    }

    static void saveClip() {
        GameState.savedClipX = GameState.screenGraphics.getClipX();
        GameState.savedClipY = GameState.screenGraphics.getClipY();
        GameState.savedClipW = GameState.screenGraphics.getClipWidth();
        GameState.savedClipH = GameState.screenGraphics.getClipHeight();
    }

    static void restoreClip() {
        GameState.screenGraphics.setClip(GameState.savedClipX, GameState.savedClipY, GameState.savedClipW,
                GameState.savedClipH);
    }

    /**
     * Index of the available mission whose start zone the player stands on,
     * or -1.
     */
    static int missionAtPlayer(boolean idleOnly) {
        if (idleOnly && (GameState.missionIndex >= 0 || GameState.raceState != 0)) {
            return -1;
        }
        if (idleOnly && GameState.city < 0) {
            return -1;
        }
        int first;
        int end = (first = GameState.city * 38) + 38;
        for (int mission = first; mission < end; mission++) {
            if (((GameState.missionStates[mission / 4] & 0xff) >> (mission % 4 << 1) & 3 & 1) == 1) {
                int zoneX = Game.zoneX(GameState.missionData[mission - first][2], GameState.missionData[mission - first][1]);
                int zoneY = Game.zoneY(GameState.missionData[mission - first][2], GameState.missionData[mission - first][1]);
                GameState.progress = mission - first;
                if (GameState.player.overlapsRect(zoneX, zoneY, zoneX + 6144, zoneY + 6144)) {
                    GameState.atMissionStart = true;
                    return mission - first;
                }
            }
        }

        return -1;
    }

    static boolean checkHintFlags() {
        return ((GameState.hintFlags & 2) != 2 || !GameState.onFoot)
                && ((GameState.hintFlags & 1) != 1 || GameState.onFoot
                        && (GameState.player.flags & 0x400) == 0)
                && ((GameState.hintFlags & 4) != 4 || GameState.player.cargoCount() == 0)
                && ((GameState.hintFlags & 0x10) != 16 || GameState.player.attrs[0] == 3
                        && (GameState.player.flags & 0x800) != 0);
    }

    /**
     * Draws the fixed location icons on the mini-map and the markers of the
     * current mission, or the start markers of the available missions.
     */
    static void drawOverlay() {
        if (!GameState.inCutscene && !GameState.inLevel && GameState.raceState == 0 && GameState.city >= 0
                && !GameState.noPolice && !GameState.hidden) {
            int area35X = GameState.areaX[35] + 256;
            int area35Y = GameState.areaY[35] + 256;
            GameState.iconFrame = 53;
            drawIcon(area35X - GameState.worldOffsetX, area35Y - GameState.worldOffsetY, false);
            int area12X = GameState.areaX[12] + 176;
            int area12Y = GameState.areaY[12] + 432;
            GameState.iconFrame = 54;
            drawIcon(area12X - GameState.worldOffsetX, area12Y - GameState.worldOffsetY, false);
            int area6X = GameState.areaX[6] + 256;
            int area6Y = GameState.areaY[6] + 256;
            GameState.iconFrame = 46;
            drawIcon(area6X - GameState.worldOffsetX, area6Y - GameState.worldOffsetY, false);
            if (GameState.faction == 0) {
                int area31X = GameState.areaX[31] + 256;
                int area31Y = GameState.areaY[31] + 256;
                GameState.iconFrame = 45;
                drawIcon(area31X - GameState.worldOffsetX, area31Y - GameState.worldOffsetY, false);
            }
            if (GameState.missionIndex >= 0) {
                if (GameState.missionType == 34 || GameState.missionType == 35) {
                    return;
                }
                if (GameState.missionType == 10
                        || GameState.missionType == 4
                        || GameState.missionType == 11
                        || GameState.missionType == 33
                        || GameState.missionType == 17) {
                    GameState.screenGraphics.setColor(0xff00ff);
                    int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                    int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                    int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                    GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    GameState.iconFrame = 50;
                    drawIcon((GameState.zoneX >> 8) - GameState.worldOffsetX + GameState.zoneW / 2,
                            (GameState.zoneY >> 8) - GameState.worldOffsetY + GameState.zoneH / 2, true);
                    int pulse = (int) ((GameState.animTick & 0xfL) * 255L / 15L);
                    GameState.screenGraphics.setColor(pulse, 0, pulse);
                    GameState.arrowFrame = 30;
                    drawMarker(GameState.zoneX + (GameState.zoneW / 2 << 8),
                            GameState.zoneY + (GameState.zoneH / 2 << 8) - 4096, true, false, false, true, false);
                    if (GameState.missionType != 10
                            && (GameState.missionType != 4 || (GameState.hintFlags & 2) != 2)) {
                        return;
                    }
                }
                if (GameState.missionTarget != null
                        && (GameState.missionTarget.attrs[0] == 2 || GameState.missionTarget.stats[0] > 0)
                        && (GameState.missionTarget.flags & 0x800) != 0
                        && (GameState.missionTarget.flags & 0x1000) == 0) {
                    if (GameState.missionType != 1 && GameState.missionType != 2) {
                        GameState.screenGraphics.setColor(0xffff00);
                        GameState.iconFrame = 50;
                    } else {
                        GameState.screenGraphics.setColor(0xff0000);
                        GameState.iconFrame = 51;
                    }
                    int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                    int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                    int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                    GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                    int targetX = GameState.missionTarget.originX();
                    int targetY = GameState.missionTarget.originY();
                    drawIcon((targetX >> 8) - GameState.worldOffsetX, (targetY >> 8) - GameState.worldOffsetY, true);
                    int pulse = (int) ((GameState.animTick & 0xfL) * 255L / 15L);
                    if (GameState.missionType != 1 && GameState.missionType != 2) {
                        GameState.screenGraphics.setColor(pulse, pulse, 0);
                        GameState.arrowFrame = 29;
                    } else {
                        GameState.screenGraphics.setColor(pulse, 0, 0);
                        GameState.arrowFrame = 30;
                    }
                    drawMarker(targetX, targetY - 4096, false, false, false, GameState.missionType != 10,
                            GameState.missionTarget != null && ((GameState.missionTarget.flags & 0xc020000) != 0
                                    || GameState.missionType == 5 || GameState.missionType == 6));
                    return;
                }
                if (GameState.missionType == 20 || GameState.missionType == 21 || GameState.missionType == 24) {
                    return;
                }
                for (int i = 0; i < 3; i++) {
                    GameState.nearestDistances[i] = -1;
                    GameState.nearestActors[i] = null;
                }

                // Mark every mission actor on the mini-map and remember the
                // three nearest for the edge arrows.
                boolean hintShown = false;
                for (int list = 0; list < 4; list++) {
                    Actor actor = GameState.actorLists[list];
                    while (actor != null) {
                        if ((actor.flags & 0x800) == 2048 && actor != GameState.player && (actor.flags & 0x1000) == 0) {
                            if (GameState.missionType == 4 && list != 3) {
                                actor = actor.next;
                                continue;
                            }
                            if (GameState.missionType == 1 && actor.attrs[0] == 8 || GameState.missionType == 2) {
                                GameState.screenGraphics.setColor(0xff0000);
                                GameState.iconFrame = 51;
                            } else {
                                GameState.screenGraphics.setColor(0xffff00);
                                GameState.iconFrame = 50;
                            }
                            int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                            int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                            int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                            GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                            int actorX = actor.originX();
                            int actorY = actor.originY();
                            drawIcon((actorX >> 8) - GameState.worldOffsetX, (actorY >> 8) - GameState.worldOffsetY, true);
                            int dist = actor.distanceTo(GameState.player);
                            int place;
                            for (place = 0; place < 3 && GameState.nearestDistances[place] != -1
                                    && dist >= GameState.nearestDistances[place]; place++) {
                            }
                            if (place < 3) {
                                for (int k = 2; k > place; k--) {
                                    GameState.nearestActors[k] = GameState.nearestActors[k - 1];
                                    GameState.nearestDistances[k] = GameState.nearestDistances[k - 1];
                                }
                                GameState.nearestActors[place] = actor;
                                GameState.nearestDistances[place] = dist;
                            }
                        }
                        actor = actor.next;
                    }
                }

                for (int rank = 0; rank < 3; rank++) {
                    Actor nearest;
                    if (GameState.nearestDistances[rank] != -1 && (nearest = GameState.nearestActors[rank]).stats[0] > 0) {
                        int pulse = (int) ((GameState.animTick & 0xfL) * 255L / 15L);
                        if (GameState.missionType == 1 && nearest.attrs[0] == 8 || GameState.missionType == 2) {
                            GameState.screenGraphics.setColor(pulse, 0, 0);
                            GameState.arrowFrame = 30;
                        } else {
                            GameState.screenGraphics.setColor(pulse, pulse, 0);
                            GameState.arrowFrame = 29;
                        }
                        int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                        int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                        drawMarker(nearest.originX(), nearest.originY() - 4096, false, false,
                                false, !hintShown && GameState.missionType != 10, false);
                        if (!hintShown) {
                            hintShown = true;
                        }
                        GameState.nearestDistances[rank] = -1;
                        GameState.nearestActors[rank] = null;
                    }
                }
            } else {
                int first;
                int end = (first = GameState.city * 38) + 38;
                for (int mission = first; mission < end; mission++) {
                    if ((((GameState.missionStates[mission / 4] & 0xff) >> (mission % 4 << 1)) & 1) == 1) {
                        short area = GameState.missionData[mission - first][2];
                        short zone = GameState.missionData[mission - first][1];
                        int startX = Game.zoneX(area, zone) >> 8;
                        int startY = Game.zoneY(area, zone) >> 8;
                        GameState.screenGraphics.setColor(41215);
                        int clipTop = 0 > Sprite.cacheTop ? 0 : Sprite.cacheTop;
                        int clipRight = 240 > Sprite.cacheRight ? Sprite.cacheRight : 240;
                        int clipBottom = 320 > Sprite.cacheTop + Sprite.cacheBottom ? Sprite.cacheTop + Sprite.cacheBottom : 320;
                        GameState.screenGraphics.setClip(0, clipTop, clipRight, clipBottom - clipTop);
                        GameState.iconFrame = 49;
                        drawIcon(startX - GameState.worldOffsetX, startY - GameState.worldOffsetY, true);
                        drawMarker(startX + 12 << 8, startY + 12 << 8, false, true, false, false, false);
                    }
                }
            }
        }
    }

    /**
     * Sorts the racers by score, descending, tracks the best score of the
     * others and updates the player's rank.
     */
    static void rankRacers() {
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (GameState.scores[i] < GameState.scores[j]) {
                    byte score = GameState.scores[i];
                    GameState.scores[i] = GameState.scores[j];
                    GameState.scores[j] = score;
                    Actor racer = GameState.racers[i];
                    GameState.racers[i] = GameState.racers[j];
                    GameState.racers[j] = racer;
                }
            }
        }

        for (int k = 0; k < 4; k++) {
            if (GameState.racers[k] != GameState.player && GameState.bestScore < GameState.scores[k]) {
                GameState.bestScore = GameState.scores[k];
            }
        }

        byte rank;
        for (rank = 0; GameState.racers[rank] != GameState.player; rank++) {
        }
        if (GameState.playerRank != rank) {
            GameState.playerRank = rank;
            GameState.repaintFlags |= 4;
        }
    }

    /**
     * Moves the route target zone to the next waypoint of the current route
     * and works out the direction towards the waypoint after it.
     */
    static void advancePath() {
        GameState.prevZoneX = GameState.zoneX;
        GameState.prevZoneY = GameState.zoneY;
        GameState.prevZoneW = GameState.zoneW;
        GameState.prevZoneH = GameState.zoneH;
        GameState.bobPhase = 0;
        GameState.zoneW = 128;
        GameState.zoneH = 128;
        byte area = GameState.routes[GameState.routeIndex][GameState.routePos + 1];
        byte node = GameState.routes[GameState.routeIndex][GameState.routePos];
        // Waypoints are stored as (node, area) byte pairs. The zone is 128 pixels centred on the
        // node.
        GameState.zoneX = Actor.nodeX(area, node) - 16384;
        GameState.zoneY = Actor.nodeY(area, node) - 16384;
        GameState.routeDirection = -1;
        if (GameState.routePos + 2 < GameState.routes[GameState.routeIndex].length) {
            byte nextArea = GameState.routes[GameState.routeIndex][GameState.routePos + 2 + 1];
            byte nextNode = GameState.routes[GameState.routeIndex][GameState.routePos + 2];
            int stepX = Actor.nodeX(nextArea, nextNode) - 16384 - GameState.zoneX;
            stepX = stepX > 0 ? 1 : stepX == 0 ? 0 : -1;
            int stepY = Actor.nodeY(nextArea, nextNode) - 16384 - GameState.zoneY;
            stepY = stepY > 0 ? 1 : stepY == 0 ? 0 : -1;
            if (stepX == 1) {
                GameState.routeDirection = 0;
            } else if (stepX == -1) {
                GameState.routeDirection = 8;
            } else if (stepY == -1) {
                GameState.routeDirection = 4;
            } else if (stepY == 1) {
                GameState.routeDirection = 12;
            }
        }
    }
}
