/*
 * Callback contract that receives a result as an array of strings.
 */
package lct.vdispatch.ws;

public interface ICallback {
	public void onFinish(String[] result);
}
