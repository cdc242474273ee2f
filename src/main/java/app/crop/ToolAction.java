/*
 * Single-method callback interface for running a tool's action.
 */
package app.crop;

public interface ToolAction {
	void performAction();
}
