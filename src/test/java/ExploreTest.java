import org.junit.Test;

public class ExploreTest extends Phone {
    @Test
    public void everyLevelLoads() throws Exception {
        start();
        for (int n = 1; n <= 20; n++) {
            Object game = startLevel(n);
            if (n == 20) {
                game = throughStory(4);
            }
            waitFrames(60);
            System.err.println("LEVEL " + n + " player " + num(game, "playerX") + "," + num(game, "playerY") + " dying " + flag(game, "dying")
                + " cols " + num(game, "levelColumns") + " boss " + flag(game, "bossLevel") + " lives " + statNum("lives"));
        }
    }
}
