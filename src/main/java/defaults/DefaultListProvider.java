/*
 * A ListProvider that returns a new, empty, raw ArrayList on every createList call.
 */
package defaults;

import lists.ListProvider;

import java.util.ArrayList;
import java.util.List;

public final class DefaultListProvider extends ListProvider {

	@Override
	public final List createList() {
		return new ArrayList();
	}

}
