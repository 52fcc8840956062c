/*
 * Pairs a document ID with a frequency counter that starts at zero.
 */
package ixveria;

public class DocFreq
{
	public int docID;
	public int freq;
	
	public DocFreq(int docID)
	{
		this.docID = docID;
		freq = 0;
	}
}
