/**
 * Holds one entity's animation and timing state alongside current and previous positions; after
 * clearStates both positions are null until reassigned.
 */
public final class StateHolder {
	Vector3 position = new Vector3();
	Vector3 lastPosition = new Vector3();
	
	int stateTime;
	int targetZ;
	
	byte frame;
	byte shot;
	byte half;
	boolean looping;
	
	byte state;
	byte serveCourt;
	byte anim;
	
	long frameTime;
	long totalTime;
	
	public void clearStates() {
		position = null;
		lastPosition = null;
	}
}
