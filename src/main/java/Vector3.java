final class Vector3 {
	protected int sizeX;
	protected int sizeY;
	protected int sizeZ;

	public Vector3() {
		sizeX = 0;
		sizeY = 0;
		sizeZ = 0;
	}

	public Vector3(int x, int y, int z) {
		sizeX = x;
		sizeY = y;
		sizeZ = z;
	}

	public void set(int x, int y, int z) {
		sizeX = x;
		sizeY = y;
		sizeZ = z;
	}
}
