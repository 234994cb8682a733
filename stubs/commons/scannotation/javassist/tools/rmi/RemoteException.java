// Stand-in for the maker's relocated copy of javassist inside scannotation
// (commons.scannotation.javassist), which cannot be had. It replaces
// commons.scannotation.javassist.tools.rmi.RemoteException on top of org.javassist:javassist.
package commons.scannotation.javassist.tools.rmi;

public class RemoteException extends javassist.tools.rmi.RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteException(String msg) {
		super(msg);
	}

}
