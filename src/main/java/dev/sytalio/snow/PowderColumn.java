/*
 * Reads a stack of layers, top last. exposed sums powder downward, stopping after the first layer
 * that is not all powder: top-down (4,4), (8,8), (8,3) gives 15.
 */
package dev.sytalio.snow;

import java.util.List;

public final class PowderColumn {

    public static final record Layer(int layers, int powder) {
    }

    private PowderColumn() {
    }

    public static int powder(List<Layer> stack) {
        return stack.stream().mapToInt(Layer::powder).sum();
    }

    public static int exposed(List<Layer> stack) {
        int eighths = 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Layer layer = stack.get(i);
            eighths += layer.powder();
            if (layer.powder() < layer.layers()) {
                break;
            }
        }
        return eighths;
    }

    public static boolean settles(List<Layer> stack) {
        // An empty stack gives exposed 0, so get is never reached.
        return exposed(stack) > 1 && stack.get(stack.size() - 1).powder() > 0;
    }
}
