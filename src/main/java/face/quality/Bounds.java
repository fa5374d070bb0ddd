package face.quality;

/**
 * Class to hold face bounds
 * 
 */
public class Bounds
{
	/**
	 * Left x
	 */
	public int left;
	
	/**
	 * Top y
	 */
	public int top;
	
	/**
	 * Right x
	 */
	public int right;
	
	/**
	 * Bottom y
	 */
	public int bottom;
}
