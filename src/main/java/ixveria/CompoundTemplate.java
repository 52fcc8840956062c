/*
 * Holds the child templates of a compound grammar element in order. The constructors chain so that
 * each one adds its elements first and then sets the quantifier or base-form flag it is given,
 * leaving the others at their defaults.
 */
package ixveria;

import java.util.Collections;
import java.util.LinkedList;

/**
 * A template made of other templates: a sequence (AndTemplate) or alternatives (OrTemplate).
 */
public abstract class CompoundTemplate extends Template {

	public LinkedList<Template> elements = new LinkedList<Template>();

	public CompoundTemplate() {
	}

	public CompoundTemplate(boolean computeBaseForm) {
		this.computeBaseForm = computeBaseForm;
	}

	public CompoundTemplate(Template ... elements) {
		Collections.addAll(this.elements, elements);
	}

	public CompoundTemplate(boolean computeBaseForm, Template ... elements) {
		this(elements);
		this.computeBaseForm = computeBaseForm;
	}

	public CompoundTemplate(int quantifier, Template ... elements) {
		this(elements);
		this.quantifier = quantifier;
	}

	public CompoundTemplate(int quantifier, boolean computeBaseForm, Template ... elements) {
		this(computeBaseForm, elements);
		this.quantifier = quantifier;
	}

	public void add(Template template) {
		elements.add(template);
	}

	public int size() {
		return elements.size();
	}

	/**
	 * LinkedList.getFirst throws NoSuchElementException when no element has been added.
	 */
	public Template getFirst() {
		return elements.getFirst();
	}
}
