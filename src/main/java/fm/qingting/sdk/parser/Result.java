/*
 * Pairs a success flag with an arbitrary payload object, both set by the constructor and publicly
 * writable.
 */
package fm.qingting.sdk.parser;

public class Result {
	
	public boolean _success;
	
	public Object _data;
	
	public Result(boolean succ, Object data) {
		
		_success = succ;
		_data = data;
	}
}
