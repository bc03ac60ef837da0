/** Moves through the game as a player does, for the tests. */
final class Play {
    private Play() {
    }

    /** From the title: new game, confirm the yes/no, and wait for the first map. */
    static void newGame(final Emu emu) throws Exception {
        emu.press('5');
        emu.press(Emu.LEFT);
        expectLoad(emu);
        emu.press('5');
        waitForPlay(emu, 54);
    }

    /** Call before what starts a map load: waitForPlay then waits for that load, not a finished one. */
    static void expectLoad(Emu emu) throws Exception {
        // waitForPlay requires loadProgress to differ from this value, so only a load that starts
        // after this call can satisfy it.
        emu.setStat("Game", "loadProgress", Byte.valueOf((byte) -7));
    }

    /** Waits until the game screen shows the given map in play mode. */
    static void waitForPlay(Emu emu, final int map) throws Exception {
        emu.waitFor("map " + map + " in play", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                // Play mode is gameScreen state 1, the same value mode() reads. A negative
                // loadState is also required.
                return e.screenIs("gameScreen") && Emu.num(e.stat("Game", "currentMap")) == map
                        && Emu.num(e.stat("Game", "loadProgress")) != -7
                        && Emu.num(e.get(e.canvasField("gameScreen"), "state")) == 1
                        && Emu.num(e.get(e.canvasField("gameScreen"), "loadState")) < 0;
            }
        }, 20000);
        Emu.sleep(200);
    }

    /** Sends the hero to a map the way a gate does, and waits until it is in play. */
    static void goTo(Emu emu, int map) throws Exception {
        emu.setStat("Game", "nextMap", Integer.valueOf(map));
        emu.setStat("Game", "entryMode", Integer.valueOf(0));
        expectLoad(emu);
        emu.setStat("Game", "pendingMap", Boolean.TRUE);
        waitForPlay(emu, map);
    }

    /** Puts the hero by the NPC of the given type on this map, the camera on him, and waits for the talk prompt. */
    static void toNpc(Emu emu, int type) throws Exception {
        Object[] drops = (Object[]) emu.stat("Game", "drops");
        for (int i = 0; i < drops.length; i++) {
            // A scene object's rank is the NPC type searched for.
            if (drops[i] == null || Emu.num(emu.get(drops[i], "rank")) != type) continue;
            final Object npc = drops[i];
            int x = Emu.num(emu.get(npc, "posX"));
            // Positions are in 1/128-pixel units. The hero stands 17 pixels above the NPC, 17 << 7
            // = 2176 units, at the same x.
            emu.set(emu.stat("Game", "hero"), "posY", Integer.valueOf(Emu.num(emu.get(npc, "posY")) - (17 << 7)));
            emu.set(emu.stat("Game", "hero"), "posX", Integer.valueOf(x));
            // The camera centres the hero in a 240-pixel view and is clamped to the range 24 to
            // maxScrollX - 240. Example: pixel x 500 with maxScrollX 800 gives min(max(24, 380),
            // 560) = 380.
            int cam = Math.min(Math.max(24, (x >> 7) - 120), Emu.num(emu.stat("Game", "maxScrollX")) - 240);
            emu.setStat("Game", "cameraX", Integer.valueOf(cam));
            emu.waitFor("by NPC " + type, new Emu.Check() {
                public boolean ok(Emu e) throws Exception {
                    // The check compares identity, so the prompt must belong to the very NPC
                    // found, not to any nearby one.
                    return Boolean.TRUE.equals(e.stat("Game", "nearNpc")) && e.stat("Game", "nearbyNpc") == npc;
                }
            }, 3000);
            return;
        }
        throw new AssertionError("no NPC " + type + " on map " + emu.stat("Game", "currentMap"));
    }

    static int mode(Emu emu) throws Exception {
        return Emu.num(emu.get(emu.canvasField("gameScreen"), "state"));
    }

    static Object firstCreature(Emu emu) throws Exception {
        Object[] creatures = (Object[]) emu.stat("Game", "creatures");
        // The hero can sit in the creatures array, so it is skipped.
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null && creatures[i] != emu.stat("Game", "hero")) return creatures[i];
        }
        throw new AssertionError("no creature on map " + emu.stat("Game", "currentMap"));
    }
}
