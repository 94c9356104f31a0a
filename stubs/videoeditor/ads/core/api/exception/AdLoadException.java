// Stand-in for the maker's ads module AdLoadException: what a failed ad request would throw (never thrown here).
package videoeditor.ads.core.api.exception;

public class AdLoadException extends Exception {
}
