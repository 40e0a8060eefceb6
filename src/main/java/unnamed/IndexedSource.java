/*
 * Read-only indexed access: size, lookup by position, reverse lookup.
 */
package unnamed;

public interface IndexedSource<T> {
	int getCount();

	int indexOf(T ele);

	T getItem(int index);
}
