/**
 * Mutable integer 3D vector; set overwrites all three components in place without allocating.
 */
final class Vector3 {
	protected int x;
	protected int y;
	protected int z;

	public Vector3() {
		x = 0;
		y = 0;
		z = 0;
	}

	public Vector3(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
