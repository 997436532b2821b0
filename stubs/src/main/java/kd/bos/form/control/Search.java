/* Stand-in for the host platform's search box: the user enters text, the enter listeners hear it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> enterListeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	/** Host side: the user enters this text and presses enter. */
	public void enter(String text) {
		SearchEnterEvent evt = new SearchEnterEvent(this, text);
		for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
			listener.search(evt);
		}
	}
}
