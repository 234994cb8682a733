// Stand-in for the maker's relocated copy of scannotation (commons.scannotation), which cannot be
// had. It replaces commons.scannotation.AnnotationDB on top of org.scannotation:scannotation.
package commons.scannotation;

public class AnnotationDB extends org.scannotation.AnnotationDB {

	private static final long serialVersionUID = 1L;

}
