/*
 * Stand-in for the rollable device's RDInfo: where the panel is and where it is rolling to, each
 * a panel width in pixels (see RollableDisplayManager).
 */
package android.hardware.display;

public final class RDInfo {
    private final int position;
    private final int targetPosition;

    public RDInfo(int position, int targetPosition) {
        this.position = position;
        this.targetPosition = targetPosition;
    }

    public int getPosition() {
        return position;
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    @Override
    public String toString() {
        return "RDInfo{position=" + RollableDisplayManager.positionToString(position)
                + ", target=" + RollableDisplayManager.positionToString(targetPosition) + "}";
    }
}
