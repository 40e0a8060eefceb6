/*
 * Empty base for state holders; its protected constructor lets only subclasses and the same
 * package create instances.
 */
package unnamed;

public class BaseState {

	protected BaseState() {
	}
}
