/*
 * Class with no members; an instance conveys only its type.
 */
package md.msoft.tips.data.result;

public class FirebaseAuthSuccess {
}
