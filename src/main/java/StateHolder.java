public final class StateHolder {
	Vector3 nextState = new Vector3();
	Vector3 prevState = new Vector3();
	
	int lengthTicks;
	int gotoCount;
	
	byte flagsA;
	byte flagsB;
	byte flagsC;
	boolean enabled;
	
	byte levelA;
	byte levelB;
	byte levelC;
	
	long timeStamp;
	long totalTime;
	
	public void clearStates() {
		nextState = null;
		prevState = null;
	}
}
