/*
 * Wraps a linked list with a resettable list iterator that returns null instead of throwing at
 * either end. Adds and removes go through the iterator, so the iterator stays valid.
 */
package ixveria;

import java.util.LinkedList;
import java.util.ListIterator;

public class ListPointer<E>
{
	private LinkedList<E> list;
	private ListIterator<E> iterator;
	
	public ListPointer(LinkedList<E> list)
	{
		this.list = list;
		iterator = list.listIterator();
	}
	
	public boolean hasNext()
	{
		return iterator.hasNext();
	}
	
	public boolean hasPrevious()
	{
		return iterator.hasPrevious();
	}
	
	public E next()
	{
		if (iterator.hasNext())
		{
			return iterator.next();
		}
		else
		{
			return null;
		}
	}
	
	public E previous()
	{
		if (iterator.hasPrevious())
		{
			return iterator.previous();
		}
		else
		{
			return null;
		}
	}
	
	public int nextIndex()
	{
		return iterator.nextIndex();
	}
	
	public int previousIndex()
	{
		return iterator.previousIndex();
	}
	
	public void reset()
	{
		iterator = list.listIterator();
	}
	
	public void reset(int index)
	{
		iterator = list.listIterator(index);
	}
	
	public void reset(E element)
	{
		// An element not in the list resets the pointer to the start; for duplicates, indexOf
		// picks the first occurrence.
		int index = list.indexOf(element);
		
		if (index < 0) index = 0;
		
		iterator = list.listIterator(index);
	}
	
	/**
	 * Follows ListIterator rules: it is allowed only after next or previous, and not after add.
	 */
	public void remove()
	{
		iterator.remove();
	}
	
	public void add(E element)
	{
		iterator.add(element);
	}

	public int size()
	{
		return list.size();
	}
}
