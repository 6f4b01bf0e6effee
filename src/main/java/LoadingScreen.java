// The loading bar, drawn at once at each step: the game thread is busy loading and paints nothing else.
public final class LoadingScreen extends GameCanvas {
    public static void step() {
        loadStep++;
        drawLoadingBar(canvas.graphics, loadStep * 100 / loadSteps);
        canvas.flushGraphics();
    }
}
