/*
 * Runs one attack exchange as a phased state machine that is driven by repeated advance calls.
 * begin picks the weapon or battle kind and the shot count; then update plays out the player's
 * shots and updateAlt plays out an actor's. Each round resets in phase 0. In phase 1 a strike flag
 * toggles on a timer, and each strike rolls hit and damage through Pathing and adds to running
 * totals. In phase 2 the totals are applied, messages are posted, and the target may be damaged,
 * destroyed or revived. All state sits in static fields shared across calls, so only one round can
 * run at a time and begin must run before advance; the show helpers load ResourceCache's static
 * effect parameters and then call emit.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleRound {
  /**
   * The attacker; null means the player is attacking, which makes advance route to update instead
   * of updateAlt.
   */
  public static Actor actor;
  /**
   * The side being attacked; updateAlt treats null as the player, while update reads its fields
   * unconditionally and so needs it non-null.
   */
  public static Actor target;
  /**
   * Round phase: 0 resets and announces, 1 runs the timed shots, 2 applies the result; begin sets
   * it back to 0.
   */
  public static int phase;
  /**
   * Phase taken once the current pause ends; only ever set to 2 here.
   */
  public static int nextPhase;
  /**
   * End of a pause on the ScreenView.now clock; 0 means no pause, and while it is non-zero phase 1
   * does nothing but wait.
   */
  public static long pauseUntil;
  /**
   * hitsFirst and hitsSecond hold the two damage parts of the latest strike, taken from elements 0
   * and 1 of rollDamage's result.
   */
  public static int hitsFirst;
  /**
   * totalFirst and totalSecond sum both parts over the round; they are reset in phase 0 and
   * applied in phase 2.
   */
  public static int totalFirst;
  public static int hitsSecond;
  public static int totalSecond;
  /**
   * Result of the most recent strike only: 0 is a miss, and 2 on the first shot sets boosted.
   */
  public static int hitKind;
  public static long nextTick;
  /**
   * Weapon index for the player, a Pathing.weaponTable entry for an actor, or 18 for a revive; it
   * indexes ItemDefinition.definitions and, for the player, the stats rows.
   */
  public static int battleKind;
  /**
   * Shots still to fire, counted down after each strike resolves, so equality with the starting
   * count marks the first shot and stepsLeft == 1 the last.
   */
  public static int stepsLeft;
  /**
   * Set when the first shot rolls hit kind 2; it then doubles the speed passed to rollDamage for
   * that shot and every later one in the round.
   */
  public static boolean boosted;
  /**
   * True while the strike pose shows; it flips every tick and a roll happens only on the flip to
   * true.
   */
  public static boolean strikeOn;
  /**
   * Set by scaleFor on a close-range overkill; it changes particle velocities and lets the target
   * thing be marked.
   */
  public static boolean countered;
  /**
   * Set to 1000 ms past the end of a round whose target was not of kind 1 or has no health left.
   */
  public static long cooldownEnd;
  /**
   * End of the 150 ms strike window; 0 means no strike is waiting to be resolved.
   */
  public static long hitEnd;
  /**
   * Particle colour for hits on kind 1 targets, chosen in phase 0 from the target's variant and
   * sprite.
   */
  public static int tintColor;
  // Six entries per weapon: shot count, tick delay (x10 ms), sprite offset x/y, alternate sprite offset x/y.
  public static final byte[] stats = {
      1, 30, 20, 25, 20, 0,
      1, 50, 0, 15, 0, 0,
      1, 35, 0, 15, 0, 0,
      1, 35, 0, 12, 0, 0,
      3, 15, 0, 15, 0, 0,
      1, 40, 0, 15, 0, 0,
      3, 10, 0, 15, 0, 0,
      1, 50, 0, 15, 0, 0,
      1, 50, 0, 13, 0, 5,
      1, 40, 20, 15, 20, 8,
      1, 40, 20, 15, 20, 8,
      1, 40, 20, 15, 20, 8};
  // Two entries per attacker variant: shot count, tick delay (x10 ms).
  public static final byte[] timings = {
      1, 50, 1, 50,
      3, 20, 1, 50,
      3, 25, 1, 50,
      3, 25, 1, 30,
      1, 50, 1, 50,
      1, 50, 1, 50,
      1, 50, 3, 25};
  /**
   * 1 to 4 from pickRange, or -1 beyond the last cut-off, in which case update's hit branch shows
   * no effects.
   */
  public static int rangeBand;
  /**
   * Squared distance from the view position to the target, also passed to rollHit and rollDamage.
   */
  public static int distance;

  /**
   * Fixes battleKind and stepsLeft for the whole round and switches the screen to state 2, which
   * the weapon overlay checks before it draws the strike pose.
   */
  public static final void begin(Actor newActor, Actor newTarget) {
    actor = newActor;
    target = newTarget;
    if (actor == null) {
      // A null actor means the player attacks with the current weapon. 18 marks an actor revive,
      // and flag 0x00800000 picks the second weapon column for the actor's variant.
      battleKind = PlayerStats.weaponIndex;
    } else if ((actor.thingRef & 0x01000000) != 0) {
      battleKind = 18;
    } else if ((actor.thingRef & 0x00800000) != 0) {
      battleKind = Pathing.weaponTable[actor.def.variant * 2 + 1];
    } else {
      battleKind = Pathing.weaponTable[actor.def.variant * 2];
    }
    // Phase 0 makes the next update or updateAlt call reset the per-round totals.
    phase = 0;
    nextTick = 0L;
    strikeOn = false;
    if (actor != null) {
      // Actors take their shot count from timings by variant, and the player from stats by weapon.
      // update, the only code indexing stats by battleKind, runs only for a null actor, where
      // battleKind is the weapon index.
      stepsLeft = timings[actor.def.variant * 2 + 0];
    } else {
      // Weapon 4 fires three shots, weapon 0 one.
      stepsLeft = stats[battleKind * 6 + 0];
    }
    ScreenManager.messageCount = 0;
    ScreenView.setState(2);
  }

  /**
   * Returns true on the single call where the round ends and false otherwise. Each shot spans two
   * ticks, one turning strikeOn on and rolling, one turning it off, and the shot resolves 150 ms
   * after the first.
   */
  public static final boolean update() {
    if (phase == 0) {
      strikeOn = false;
      countered = false;
      phase = 1;
      // The first strike comes 250 ms after the round starts.
      nextTick = ScreenView.now + 250L;
      hitEnd = 0L;
      totalFirst = 0;
      totalSecond = 0;
      hitKind = 0;
      boosted = false;
      if (!ScreenView.repaintPending) {
        ScreenView.requestRepaint();
      }
      // Range must be known before phase 1, because rollHit, rollDamage and the effects read
      // distance or rangeBand.
      pickRange();
      ItemDefinition def = ItemDefinition.definitions[battleKind];
      // Kind 1 targets get the firing message with any ammo warning as an argument; other targets
      // get only the warning on its own, and only when ammo is low.
      if (target.def.kind == 1) {
        Dialog.create(isAmmoLow(def) ? ScreenIds.msgFireLow : ScreenIds.msgFire)
            .arg(ScreenView.playerName)
            .arg(ammoWarning(def))
            .writeTo(ScreenManager.nextMessageBuffer());
        ScreenManager.commitDefaultMessage();
        if (target.def.variant == 6 && target.def.spriteId == 467) {
          tintColor = 0xFF0000BB;
        } else if (target.def.variant == 11 && target.def.spriteId == 467) {
          tintColor = 0xFF00C000;
        } else {
          tintColor = 0xFFBB0000;
        }
      } else if (isAmmoLow(def)) {
        ScreenManager.addDefaultMessage(ammoWarning(def));
      }
    } else if (phase == 1) {
      // During a pause, passing nextTick drops the strike pose with a repaint, and passing
      // pauseUntil moves to the pending phase.
      if (pauseUntil != 0L) {
        if (ScreenView.now > nextTick) {
          if (strikeOn) {
            if (!ScreenView.repaintPending) {
              ScreenView.requestRepaint();
            }
            strikeOn = false;
          }
          if (ScreenView.now > pauseUntil) {
            phase = nextPhase;
            pauseUntil = 0L;
          }
        }
        return false;
      }
      // A new tick starts only when no strike awaits resolution, so a late frame cannot roll twice
      // before resolving.
      if (hitEnd == 0L && ScreenView.now > nextTick) {
        strikeOn = !strikeOn;
        // The very first strike of the round forces a repaint even if one is already pending.
        if (!ScreenView.repaintPending || (strikeOn && stepsLeft == stats[battleKind * 6 + 0])) {
          ScreenView.requestRepaint();
        }
        if (strikeOn) {
          hitEnd = ScreenView.now + 150L;
          hitsSecond = 0;
          hitsFirst = 0;
          // Base speed is 256, or 768 with a boost level; boosted doubles it through (speed * 512)
          // >> 8, so 256 becomes 512 and 768 becomes 1536.
          int speed = PlayerStats.boostLevel != 0 ? 768 : 256;
          if (target.def.kind == 1) {
            hitKind = Pathing.rollHit(PlayerStats.stats, ItemDefinition.definitions[battleKind], target.node.path, distance);
            if (hitKind != 0) {
              // Only a kind 2 roll on the first shot boosts; kind 2 on later shots leaves boosted
              // as it was.
              if (hitKind == 2 && stepsLeft == stats[battleKind * 6 + 0]) {
                boosted = true;
              }
              int[] parts = Pathing.rollDamage(PlayerStats.stats, ItemDefinition.definitions[battleKind], target.node.path,
                  boosted ? (speed * 512) >> 8 : speed, distance);
              hitsFirst = parts[0];
              hitsSecond = parts[1];
            }
          } else {
            // For other targets damage is rolled even when resultFor returns 0, so totals can grow
            // on shots counted as misses, and hitKind keeps only the last shot's result.
            hitKind = resultFor(target, distance);
            if (target.def.variant == 4) {
              int[] parts = Pathing.rollDamage(PlayerStats.stats, ItemDefinition.definitions[battleKind], Pathing.barrierStats,
                  boosted ? (speed * 512) >> 8 : speed, distance);
              hitsFirst = parts[0];
              hitsSecond = parts[1];
            } else {
              // The dummy's defence is the player's times 176/256; with defence 32, (8192 * 176)
              // >> 16 gives 22.
              Pathing.dummyStats.setDefense(((PlayerStats.stats.getDefense() << 8) * 176) >> 16);
              int[] parts = Pathing.rollDamage(PlayerStats.stats, ItemDefinition.definitions[battleKind], Pathing.dummyStats,
                  boosted ? (speed * 512) >> 8 : speed, distance);
              hitsFirst = parts[0];
              hitsSecond = parts[1];
            }
          }
          totalFirst += hitsFirst;
          totalSecond += hitsSecond;
        }
        // A tick lasts ten times the table delay in ms; weapon 4 has delay 15, so its ticks are
        // 150 ms and each of its three shots takes about 300 ms.
        nextTick = ScreenView.now + (10 * stats[battleKind * 6 + 1]);
      }
      // Resolves the strike: sound on the first shot, effects on a hit, then the shot is counted
      // off.
      if (hitEnd != 0L && ScreenView.now > hitEnd) {
        if (stepsLeft == stats[battleKind * 6 + 0]) {
          MusicPlayer.playSound(2);
        }
        if (hitKind != 0) {
          // Weapons 7 and 8 play an effect on every hit and weapon 6 only on its last shot; the
          // effect is placed at the target thing's position.
          int kind = -1;
          if (battleKind == 7) {
            kind = 1;
          } else if (battleKind == 8) {
            kind = 4;
          } else if (battleKind == 6 && stepsLeft == 1) {
            kind = 5;
          }
          if (kind != -1) {
            // The low 16 bits of thingRef hold a 1-based index into things, so a zero there would
            // read things[-1].
            Thing thing = OffscreenBuffer.things[(target.thingRef & 0xFFFF) - 1];
            Overlay overlay = GameWorld.playSoundEffect(kind, thing.x, thing.y);
            overlay.state |= 0x00000004;
          }
          if (rangeBand != -1) {
            if (target.def.kind == 1) {
              // Weapon 6 shows its hit only on the last shot; weapon 4 marks the thing only on its
              // last, so the mark comes at most once per round.
              if (battleKind != 6 || stepsLeft == 1) {
                showHit(rangeBand, tintColor, -1);
                if (countered && (battleKind != 4 || stepsLeft == 1)) {
                  Thing thing = OffscreenBuffer.things[(target.thingRef & 0xFFFF) - 1];
                  thing.flags |= 0x00010000;
                  if (!ScreenView.repaintPending) {
                    ScreenView.requestRepaint();
                  }
                }
              }
            } else if (target.def.kind == 12) {
              if (target.def.variant == 3) {
                showEnemyBar(0xFFBBBBBB);
              } else if (target.def.variant == 4 || target.def.variant == 2) {
                showHealBar(rangeBand);
              }
            } else if (target.def.kind == 10) {
              showFlashBar(rangeBand, 0xFFCCCC00);
            }
          }
        } else if (battleKind == 4 && countered && target.def.kind == 1 && stepsLeft == 1) {
          showHit(rangeBand, tintColor, -1);
          Thing thing = OffscreenBuffer.things[(target.thingRef & 0xFFFF) - 1];
          thing.flags |= 0x00010000;
          ScreenView.requestRepaint();
        }
        if (--stepsLeft == 0) {
          // The pause ends 200 ms after the next tick time, so the strike pose is cleared before
          // phase 2 starts.
          pauseUntil = nextTick + 200;
          nextPhase = 2;
        }
        hitEnd = 0L;
      }
    } else if (phase == 2) {
      // The block under pauseUntil == 0 runs once per round: it either returns true or starts a
      // 1000 ms pause, after which the next call returns true.
      strikeOn = false;
      if (pauseUntil == 0L) {
        ScreenView.requestRepaint();
        // With these choices weapon 1 always gets the alternate miss text, as does any target not
        // of kind 1 whose totals are zero.
        if (totalFirst + totalSecond == 0) {
          if (target.def.kind == 1 && PlayerStats.weaponIndex != 1) {
            ScreenManager.addDefaultMessage(ScreenIds.msgMissed);
          } else {
            ScreenManager.addDefaultMessage(ScreenIds.msgMissedAlt);
          }
        } else {
          if (target.def.kind == 1) {
            // takeDamage runs before the health check, so the kill test sees the reduced health.
            target.takeDamage(totalFirst, totalSecond);
            if (target.node.path.getHealth() <= 0) {
              Dialog.create(boosted ? ScreenIds.msgCriticalKill : ScreenIds.msgKill)
                  .arg(Integer.toString(totalFirst + totalSecond))
                  .arg(target.def.label.toString())
                  .writeTo(ScreenManager.nextMessageBuffer());
              ScreenManager.commitDefaultMessage();
              target.destroy();
            } else {
              Dialog.create(boosted ? ScreenIds.msgCriticalHit : ScreenIds.msgHit)
                  .arg(Integer.toString(totalFirst + totalSecond))
                  .writeTo(ScreenManager.nextMessageBuffer());
              ScreenManager.commitDefaultMessage();
            }
          } else if (hitKind != 0) {
            if (target.def.variant == 4) {
              // Barriers draw on a shared pool in GameWorld.counters chosen by flag 0x00400000.
              // With 30 in the pool, 12 damage reports damaged and leaves 18; 30 damage reports
              // destroyed, the pool reaches 0 and the target goes.
              int counterIdx = (target.thingRef & 0x00400000) != 0 ? 1 : 0;
              if (GameWorld.counters[counterIdx] > totalFirst + totalSecond) {
                Dialog.create(ScreenIds.msgBarrierDamaged)
                    .arg(target.def.label.toString())
                    .arg(Integer.toString(totalFirst + totalSecond))
                    .writeTo(ScreenManager.nextMessageBuffer());
              } else {
                Dialog.create(ScreenIds.msgBarrierDestroyed)
                    .arg(target.def.label.toString())
                    .writeTo(ScreenManager.nextMessageBuffer());
              }
              ScreenManager.commitDefaultMessage();
              GameWorld.counters[counterIdx] -= totalFirst + totalSecond;
              if (GameWorld.counters[counterIdx] <= 0) {
                target.destroy();
              }
            } else {
              target.destroy();
            }
          } else if (battleKind == 1) {
            ScreenManager.addDefaultMessage(ScreenIds.msgMissedAlt);
          } else {
            ScreenManager.addDefaultMessage(ScreenIds.msgMissed);
          }
          // Weapons 7 and 8 explode at the target thing with half of each total unless flag
          // 0x00200000 is set; the two differ only in the fifth argument.
          if (hitKind != 0 && (target.thingRef & 0x00200000) == 0) {
            Thing thing = OffscreenBuffer.things[(target.thingRef & 0xFFFF) - 1];
            if (battleKind == 7) {
              GameWorld.explode(thing.x, thing.y, totalFirst / 2, totalSecond / 2, false, actor == null);
            } else if (battleKind == 8) {
              GameWorld.explode(thing.x, thing.y, totalFirst / 2, totalSecond / 2, true, actor == null);
            }
          }
        }
        // Short-circuit keeps the health read to kind 1 targets. A living kind 1 target gets a one
        // second pause before the round reports done; anything else ends now and starts the
        // cooldown.
        if (target.def.kind != 1 || target.node.path.getHealth() <= 0) {
          cooldownEnd = ScreenView.now + 1000;
          return true;
        }
        pauseUntil = ScreenView.now + 1000;
      } else if (ScreenView.now > pauseUntil) {
        pauseUntil = 0L;
        return true;
      }
    }
    return false;
  }

  /**
   * True when the weapon has a non-zero threshold and its count is below four thresholds; with
   * threshold 5, any count under 20.
   */
  private static boolean isAmmoLow(ItemDefinition def) {
    if (def.threshold != 0 && PlayerStats.weaponCounts[def.slot] < (def.threshold * 4)) {
      return true;
    }
    return false;
  }

  private static String ammoWarning(ItemDefinition def) {
    byte ammo;
    // Levels fall into bands one threshold wide. With threshold 5: below 5 is empty, below 10 low,
    // below 15 half, below 20 high, and 20 or more returns null. isAmmoLow is true exactly for the
    // four lower bands when the threshold is non-zero.
    if ((ammo = PlayerStats.weaponCounts[def.slot]) < def.threshold) {
      return ScreenIds.msgAmmoOut;
    }
    if (ammo < (def.threshold * 2)) {
      return ScreenIds.msgAmmoVeryLow;
    }
    if (ammo < (def.threshold * 3)) {
      return ScreenIds.msgAmmoLow;
    }
    if (ammo < (def.threshold * 4)) {
      return ScreenIds.msgAmmoGettingLow;
    }
    return null;
  }

  /**
   * Actor-side counterpart of update, reached through advance when actor is non-null. The actor
   * needs a valid thing index, since phase 1 writes its thing flags, and the result returns true
   * straight from phase 2, with no closing pause or cooldown.
   */
  public static final boolean updateAlt() {
    switch (phase) {
      case 0:
        strikeOn = false;
        phase = 1;
        nextTick = ScreenView.now + 250;
        hitEnd = 0L;
        totalFirst = 0;
        totalSecond = 0;
        hitKind = 0;
        boosted = false;
        // Battle kind 18 announces a revive; anything else announces an attack on the player.
        Dialog.create(battleKind == 18 ? ScreenIds.msgReviveStart : ScreenIds.msgEnemyAttack)
            .arg(actor.def.label.toString())
            .arg(ScreenView.playerName)
            .writeTo(ScreenManager.nextMessageBuffer());
        ScreenManager.commitDefaultMessage();
        break;

      case 1:
        if (pauseUntil != 0L) {
          if (ScreenView.now > nextTick) {
            // While paused, the actor's pose bits 0x1E00 are cleared once each tick has passed,
            // until the phase changes.
            OffscreenBuffer.things[(actor.thingRef & 0xFFFF) - 1].flags &= ~0x00001E00;
            if (ScreenView.now > pauseUntil) {
              phase = nextPhase;
              pauseUntil = 0L;
            }
          }
          break;
        }
        if (hitEnd == 0L && ScreenView.now > nextTick) {
          strikeOn = !strikeOn;
          if (strikeOn) {
            Thing thing = OffscreenBuffer.things[(actor.thingRef & 0xFFFF) - 1];
            // The strike pose replaces bits 0x1E00 of the actor's thing flags with 0x200, and the
            // off tick clears them again.
            thing.flags = thing.flags & ~0x00001E00 | 0x00000200;
            hitEnd = ScreenView.now + 150L;
            if (target == null) {
              // An attack on the player rolls at range 0 with speed 256, or 512 when boosted, with
              // no boost level applied.
              hitKind = Pathing.rollHit(actor.node.path, ItemDefinition.definitions[battleKind], PlayerStats.stats, 0);
              if (hitKind != 0) {
                if (hitKind == 2 && stepsLeft == timings[actor.def.variant * 2 + 0]) {
                  boosted = true;
                }
                int[] parts = Pathing.rollDamage(actor.node.path, ItemDefinition.definitions[battleKind], PlayerStats.stats,
                    boosted ? 512 : 256, 0);
                hitsFirst = parts[0];
                hitsSecond = parts[1];
              } else {
                hitsSecond = 0;
                hitsFirst = 0;
              }
            } else {
              // Against another actor each shot is a fixed hit worth 1 in the first part, so
              // totalFirst ends equal to the shot count.
              hitKind = 1;
              hitsFirst = 1;
              hitsSecond = 0;
            }
            totalFirst += hitsFirst;
            totalSecond += hitsSecond;
          } else {
            OffscreenBuffer.things[(actor.thingRef & 0xFFFF) - 1].flags &= ~0x00001E00;
          }
          ScreenView.requestRepaint();
          // The actor's tick delay comes from timings at ten ms per unit; variant 1 fires 3 shots
          // on 200 ms ticks.
          nextTick = ScreenView.now + (10 * timings[actor.def.variant * 2 + 1]);
        }
        if (hitEnd != 0L && ScreenView.now > hitEnd) {
          // takeHit runs for each landed shot, while the damage itself is applied once in phase 2.
          if (target == null && hitKind != 0) {
            PlayerStats.takeHit(actor);
          }
          if (--stepsLeft == 0) {
            // Unlike update, the closing pause runs 350 ms from the resolution time.
            pauseUntil = ScreenView.now + 350;
            nextPhase = 2;
          }
          hitEnd = 0L;
        }
        break;

      case 2:
        strikeOn = false;
        actor.thingRef &= ~0x00010000;
        if (target == null) {
          if (totalFirst + totalSecond == 0) {
            ScreenManager.addDefaultMessage(ScreenIds.msgEnemyMissed);
          } else {
            PlayerStats.applyDamage(totalFirst, totalSecond);
          }
        } else if (battleKind == 18) {
          Thing thing = OffscreenBuffer.things[(target.thingRef & 0xFFFF) - 1];
          // The revive goes ahead only when no entity matching mask 0x3F87 stands on the target's
          // cell; otherwise a blocked message is posted.
          if (GameWorld.findEntityAt(thing.x, thing.y, 0x3F87) == null) {
            // Clears thing flags 0x01001E00, sets thingRef flag 0x00040000, which resultFor needs
            // for a hit, and clears 0x02000000, then refills health and shield and puts the target
            // back into the queue and the cell grid.
            thing.flags &= 0xFEFFE1FF;
            target.thingRef |= 0x00040000;
            target.thingRef &= 0xFDFFFFFF;
            target.node.path.setHealth(target.node.path.getMaxHealth());
            target.node.path.setShield(target.node.path.getMaxShield());
            target.node.pendingAction = null;
            GameWorld.enqueueTail(target);
            // cellIndex packs a 32-wide grid, so index 70 is column 6, row 2.
            GameWorld.linkEntity(target, target.cellIndex % 32, target.cellIndex / 32);
            Dialog.create(ScreenIds.msgRevived)
                .arg(target.def.label.toString())
                .writeTo(ScreenManager.nextMessageBuffer());
            ScreenManager.commitDefaultMessage();
            ScreenView.refreshView();
          } else {
            ScreenManager.addDefaultMessage(ScreenIds.msgReviveBlocked);
          }
        } else {
          // Any other target of an actor is destroyed after the shots, whatever the totals.
          target.destroy();
        }
        return true;
    }
    return false;
  }

  /**
   * Draws the player's weapon sprite, number 240 plus the weapon index, shifted by dx and dy;
   * nothing is drawn while weaponShown is 0.
   */
  public static final void advance(Graphics graphics, int dx, int dy) {
    if (PlayerStats.weaponShown != 0) {
      int baseX, baseY;
      boolean flipped = false;
      // In state 2 the player's weapon uses the alternate offsets and flips while striking, up
      // until phase 2.
      if (ScreenView.state == 2 && actor == null && phase != 2) {
        baseX = stats[PlayerStats.weaponIndex * 6 + 4];
        baseY = stats[PlayerStats.weaponIndex * 6 + 5];
        flipped = strikeOn;
      } else {
        baseX = stats[PlayerStats.weaponIndex * 6 + 2];
        baseY = stats[PlayerStats.weaponIndex * 6 + 3];
      }
      // scale works out to twice the screen width, so one table unit is screenWidth/128 pixels.
      // With width 240, baseX 20 and dx 0, x is centerX plus (-3072 * 480 + 0xFF00) >> 16, which
      // floors to -22; with baseY 25 and dy 0, y is screenHeight minus 74.
      int scale = (OffscreenBuffer.screenWidth << 16) / 32768;
      OffscreenBuffer.drawScaledSprite(240 + PlayerStats.weaponIndex, flipped ? 1 : 0,
          ScreenView.centerX + (((((baseX + dx) - 32) << 8) * scale + 0xFF00) >> 16),
          OffscreenBuffer.screenHeight - ((((64 - (baseY + dy)) << 8) * scale + 0xFF00) >> 16));
    }
  }

  /**
   * Inverts the done flag from update or updateAlt: true while the round runs, false on the call
   * that ends it.
   */
  public static final boolean advance(Graphics graphics) {
    boolean done;
    if (actor == null) {
      done = update();
    } else {
      done = updateAlt();
    }
    if (!done) {
      return true;
    }
    return false;
  }

  /**
   * Returns 0 on a missed roll or when the target lacks flag 0x00040000. Otherwise kind 10 is
   * hit only by weapon 1, variant 3 only by weapon 0, and anything else by every weapon except 1.
   */
  public static final int resultFor(Actor other, int range) {
    ItemDefinition def = ItemDefinition.definitions[PlayerStats.weaponIndex];
    // The dummy's agility is the player's times 204/256; agility 40 gives (10240 * 204) >> 16 =
    // 31, and the hit roll uses this dummy rather than the target's own stats.
    Pathing.dummyStats.setAgility(((PlayerStats.stats.getAgility() << 8) * 204) >> 16);
    if (Pathing.rollHit(PlayerStats.stats, def, Pathing.dummyStats, range) == 0) {
      return 0;
    }
    if (other != null && (other.thingRef & 0x00040000) != 0) {
      if (other.def.kind == 10) {
        if (PlayerStats.weaponIndex == 1) {
          return 1;
        }
        return 0;
      }
      if (other.def.variant == 3) {
        if (PlayerStats.weaponIndex == 0) {
          return 1;
        }
        return 0;
      }
      if (PlayerStats.weaponIndex == 1) {
        return 0;
      }
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Like the other show helpers, it overwrites ResourceCache's shared static parameters before
   * emit, so the fields set here never carry values from an earlier burst.
   */
  public static final void showFlashBar(int index, int color) {
    ResourceCache.velXMin = -85;
    ResourceCache.velXMax = 85;
    ResourceCache.velYMin = -160;
    ResourceCache.velYMax = -100;
    ResourceCache.offsetXMin = -16;
    ResourceCache.offsetXMax = 16;
    ResourceCache.offsetYMin = -9;
    ResourceCache.offsetYMax = 11;
    ResourceCache.color = color;
    ResourceCache.weight = 1;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 0;
    ResourceCache.additive = false;
    ResourceCache.emit(15, index, false);
  }

  /**
   * Uses fixed index 1 instead of a range band.
   */
  public static final void showEnemyBar(int color) {
    ResourceCache.velXMin = -150;
    ResourceCache.velXMax = 100;
    ResourceCache.velYMin = -200;
    ResourceCache.velYMax = -100;
    ResourceCache.offsetXMin = -6;
    ResourceCache.offsetXMax = 6;
    ResourceCache.offsetYMin = -6;
    ResourceCache.offsetYMax = 6;
    ResourceCache.color = color;
    ResourceCache.weight = 10;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 0;
    ResourceCache.additive = false;
    ResourceCache.emit(15, 1, false);
  }

  /**
   * The only burst here with additive blending.
   */
  public static final void showHealBar(int index) {
    ResourceCache.velXMin = -75;
    ResourceCache.velXMax = 75;
    ResourceCache.velYMin = -150;
    ResourceCache.velYMax = -75;
    ResourceCache.offsetXMin = -6;
    ResourceCache.offsetXMax = 6;
    ResourceCache.offsetYMin = 9;
    ResourceCache.offsetYMax = 26;
    ResourceCache.offsetYMax = ResourceCache.offsetYMin + 1;
    ResourceCache.color = 0xFFBBBBBB;
    ResourceCache.weight = 12;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 0;
    ResourceCache.additive = true;
    ResourceCache.emit(15, index, false);
  }

  /**
   * Turns the latest shot's damage into an effect count: about 48 times the share of the target's
   * pool it took, doubled on a kill, rounded, and never below 1. With 25 damage against a pool of
   * 100, ratio is 64, scaled is 3072 and (3072 + 128) >> 8 gives 12; a killing shot gives 24.
   */
  public static final int scaleFor(int band) {
    // Max shield joins the pool only while the current shield is above 0.
    int total = target.node.path.getMaxHealth();
    if (target.node.path.getShield() > 0) {
      total += target.node.path.getMaxShield();
    }
    int ratio = ((hitsFirst + hitsSecond) << 16) / (total << 8);
    int scaled = (ratio * 12288) >> 8;
    // Health is reduced only in phase 2, so every shot of a multi-shot round is measured against
    // the health the round began with.
    int rem = target.node.path.getHealth() + target.node.path.getShield() - (hitsFirst + hitsSecond);
    if (rem <= 0) {
      scaled = (scaled * 512) >> 8;
      // band is the range band passed in through showHit, so the counter effect only triggers in
      // band 1. The overkill limit is about 0.4 of max health. With max health 100, (100<<16)/637
      // is 10288, and >>8 gives 40, so rem must be -40 or lower. Variant 13 targets qualify on any
      // kill.
      if (band == 1
          && (rem <= -(((target.node.path.getMaxHealth() << 16) / 637) >> 8) || target.def.variant == 13)) {
        countered = true;
        target.thingRef |= 0x00020000;
      }
    }
    int clamped = scaled + 128;
    if (clamped < 256) {
      clamped = 256;
    }
    return clamped >> 8;
  }

  public static final void showHit(int index, int color, int frames) {
    // frames -1 asks for a particle count derived from the shot through scaleFor. Battle kind 1
    // instead draws only a flash, and only on variant 4 targets.
    if (frames == -1) {
      if (target != null && battleKind == 1) {
        if (target.def.variant == 4) {
          showFlashBar(index, 0xFFCCCCCC);
        }
        return;
      }
      frames = scaleFor(index);
    }
    ResourceCache.velXMin = -150;
    ResourceCache.velXMax = 100;
    if (countered) {
      ResourceCache.velYMin = -175;
      ResourceCache.velYMax = -75;
    } else {
      ResourceCache.velYMin = -160;
      ResourceCache.velYMax = -60;
    }
    ResourceCache.offsetXMin = -6;
    ResourceCache.offsetXMax = 6;
    ResourceCache.offsetYMin = -9;
    ResourceCache.offsetYMax = 11;
    ResourceCache.color = passThrough(color);
    ResourceCache.weight = 10;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 0;
    ResourceCache.additive = false;
    // The last emit flag is on only for countered shots, and for weapon 4 only on its final shot.
    ResourceCache.emit(frames, index, countered && (battleKind != 4 || stepsLeft == 1));
  }

  /**
   * Fixed index 1 and a dark red colour passed through passThrough.
   */
  public static final void showIdleBar() {
    ResourceCache.velXMin = -150;
    ResourceCache.velXMax = 75;
    ResourceCache.velYMin = -100;
    ResourceCache.velYMax = -50;
    ResourceCache.offsetXMin = 10;
    ResourceCache.offsetXMax = 30;
    ResourceCache.offsetYMin = 15;
    ResourceCache.offsetYMax = 35;
    ResourceCache.color = passThrough(0xFF880000);
    ResourceCache.weight = 8;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 0;
    ResourceCache.additive = false;
    ResourceCache.emit(15, 1, false);
  }

  /**
   * Sets mode 6 with its parameter and duration but no velocity bounds, so those keep whatever the
   * previous helper left in ResourceCache.
   */
  public static final void showCursor(int color) {
    ResourceCache.offsetXMin = -44;
    ResourceCache.offsetXMax = 44;
    ResourceCache.offsetYMin = -44;
    ResourceCache.offsetYMax = 44;
    ResourceCache.color = color;
    ResourceCache.weight = 0;
    ResourceCache.sizeMin = 1;
    ResourceCache.sizeMax = 4;
    ResourceCache.mode = 6;
    ResourceCache.modeParam = 0;
    ResourceCache.modeDuration = 15;
    ResourceCache.additive = false;
    ResourceCache.emit(45, 1, false);
  }

  /**
   * Bands are squared-distance cut-offs at 64, 128, 192 and 256 units; a squared distance of
   * 10000, 100 units, is band 2, and above 65536 the band stays -1.
   */
  public static final void pickRange() {
    distance = target.distanceSquaredTo(ScreenView.viewX, ScreenView.viewY);
    rangeBand = -1;
    if (distance <= 4096) {
      rangeBand = 1;
      return;
    }
    if (distance <= 16384) {
      rangeBand = 2;
      return;
    }
    if (distance <= 36864) {
      rangeBand = 3;
      return;
    }
    if (distance <= 65536) {
      rangeBand = 4;
      return;
    }
  }

  // Colour hook; returns the value unchanged.
  private static int passThrough(int value) {
    return value;
  }
}
