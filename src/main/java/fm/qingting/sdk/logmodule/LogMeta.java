/*
 * Declares a public class with no fields or methods of its own.
 */
package fm.qingting.sdk.logmodule;

public class LogMeta {

}
