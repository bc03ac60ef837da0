/** Moves through the game as a player does, for the tests. */
final class Play {
    private Play() {
    }

    /** From the title: new game, confirm the yes/no, and wait for the first map. */
    static void newGame(final Emu emu) throws Exception {
        emu.press('5');
        emu.press(Emu.LEFT);
        emu.press('5');
        waitForPlay(emu, 54);
    }

    /** Waits until the game screen shows the given map in play mode. */
    static void waitForPlay(Emu emu, final int map) throws Exception {
        emu.waitFor("map " + map + " in play", new Emu.Check() {
            public boolean ok(Emu e) throws Exception {
                return e.screenIs("gameScreen") && Emu.num(e.stat("Game", "currentMap")) == map
                        && Emu.num(e.get(e.canvasField("gameScreen"), "state")) == 1;
            }
        }, 20000);
    }

    static Object firstCreature(Emu emu) throws Exception {
        Object[] creatures = (Object[]) emu.stat("Game", "creatures");
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null && creatures[i] != emu.stat("Game", "hero")) return creatures[i];
        }
        throw new AssertionError("no creature on map " + emu.stat("Game", "currentMap"));
    }
}
