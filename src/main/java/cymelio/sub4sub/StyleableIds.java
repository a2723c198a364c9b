package cymelio.sub4sub;

/** Attribute sets read with obtainStyledAttributes; ids ascend, as it needs. */
public final class StyleableIds {
    /** CustomTextView's drawables: 0 bottom, 1 right, 2 left, 3 top. */
    public static final int[] customTextViewAttrs = {R.attr.customDrawableBottom, R.attr.customDrawableRight,
            R.attr.customDrawableLeft, R.attr.customDrawableTop};
}
