/*
 * Class with no members, usable where only the type matters.
 */
package md.msoft.tips.data.result;

public class EmptyResult {
}
