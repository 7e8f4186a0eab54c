/*
 * One sample: JVM free, total and max memory, live thread count and message count.
 */
package mvc.web;

public class MeasureElt {
	long freeMem;
	long totalMem;
	long maxMem;
	long nbprocess;
	int nbMess;
}
