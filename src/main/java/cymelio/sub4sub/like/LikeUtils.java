/*
 * Declares an empty final class in the like package with no members.
 */
package cymelio.sub4sub.like;

public final class LikeUtils {



}
