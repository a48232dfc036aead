package dvns.milan.data;

import java.io.Serializable;

/**
 * The value a note holds for one of its code group's extra fields (CodeField), of the same type.
 * A check or radio field offers the choices of the field's params, separated by ';'. On the wire
 * a field is its type (CodeField.Type ordinal), its params and its value as a string.
 */
public abstract class ServiceField implements Serializable {

    public abstract CodeField.Type getType();

    public String getParams() {
        return "";
    }

    public abstract String getValue();

    public abstract void setValue(String value);

    /**
     * A field of the given type with no value yet.
     */
    public static ServiceField create(CodeField.Type type, String params) {
        switch (type) {
        case TEXT: return new Text();
        case CHAR: return new Char();
        case CHECK: return new Check(params);
        case RADIO: return new Radio(params);
        }
        // A Type constant without a case here yields null.
        return null;
    }

    public ServiceField copy() {
        // The copy is rebuilt from the params and the value string, so it shares no choices or
        // state with this field.
        ServiceField field = create(getType(), getParams());
        field.setValue(getValue());
        return field;
    }

    public String toString() {
        return getValue();
    }

    /**
     * Free text of several lines.
     */
    public static class Text extends ServiceField {
        private String _text = "";

        public CodeField.Type getType() { return CodeField.Type.TEXT; }

        public String getValue() { return _text; }

        /**
         * A null value is stored as "", so getValue never returns null. writeUTF of the value
         * would throw on null.
         */
        public void setValue(String value) { _text = value == null ? "" : value; }
    }

    /**
     * A single line of text.
     */
    public static class Char extends Text {
        /**
         * Keeps its text just like Text; only the type sent differs.
         */
        public CodeField.Type getType() { return CodeField.Type.CHAR; }
    }

    /**
     * Any number of the choices; the value is a bit set of the checked ones (bit i for choice i).
     */
    public static class Check extends ServiceField {
        private String _params;
        private String[] _choices;
        private int _checked;

        public Check(String params) {
            _params = params == null ? "" : params;
            // Empty params give no choices. Splitting "" would give one empty choice instead.
            _choices = _params.length() == 0 ? new String[0] : _params.split(";");
        }

        public CodeField.Type getType() { return CodeField.Type.CHECK; }

        public String getParams() { return _params; }

        public String getValue() { return String.valueOf(_checked); }

        public void setValue(String value) {
            // For example, checking choices 0 and 2 gives "5". A null or empty value clears every
            // choice, and a value that is not a number throws NumberFormatException.
            _checked = value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _choices.length; i++) {
                // For example, params "a;b;c" with value "5" show as "a, c".
                if ((_checked & (1 << i)) != 0) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(_choices[i]);
                }
            }
            return sb.toString();
        }
    }

    /**
     * One of the choices, or none (-1).
     */
    public static class Radio extends ServiceField {
        private String _params;
        private String[] _choices;
        private int _selected = -1;

        public Radio(String params) {
            _params = params == null ? "" : params;
            _choices = _params.length() == 0 ? new String[0] : _params.split(";");
        }

        public CodeField.Type getType() { return CodeField.Type.RADIO; }

        public String getParams() { return _params; }

        public String getValue() { return String.valueOf(_selected); }

        public void setValue(String value) {
            // A null or empty value means none, which getValue then gives as "-1".
            _selected = value == null || value.length() == 0 ? -1 : Integer.parseInt(value);
        }

        public String toString() {
            // An index outside the choices, such as one left after the params changed, shows as
            // blank.
            return _selected >= 0 && _selected < _choices.length ? _choices[_selected] : "";
        }
    }
}
