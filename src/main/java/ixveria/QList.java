package ixveria;

import java.util.LinkedList;

/**
 * A rule's template before compilation: type 1 is a sequence, type 2 alternatives. Elements are
 * QSym or QList.
 */
public class QList {
	public int type;
	public LinkedList<Object> elements = new LinkedList<Object>();

	public QList(int type) {
		this.type = type;
	}

	public void add(Object element) {
		elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	public Object getFirst() {
		return elements.getFirst();
	}

	/**
	 * True if the symbol is used anywhere in this list or the lists inside it.
	 */
	public boolean contains(String id) {
		// Searches depth first through nested lists.
		for (Object obj : elements) {
			if (obj instanceof QSym) {
				if (((QSym) obj).id.equals(id))
					return true;
			}
			else if (((QList) obj).contains(id))
				return true;
		}
		return false;
	}
}
