package dvns.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JCheckBox;

/**
 * A fixed number of flag bits, bit i standing for label i of its owner (bit i is 1 << i), so a set
 * holds at most 32 bits. On the wire it is a byte count followed by that many bytes of bits, low
 * byte first; a count of 0 is the empty set.
 */
public class VBitSet implements Serializable {
    private int _bits;
    private int _size;

    public VBitSet(int bits, int size) {
        _size = size;
        // Bits beyond size are dropped; for example, bits 0x1F with size 3 keep 0x07.
        _bits = bits & mask(size);
    }

    public VBitSet(DataInput in, int size) throws IOException {
        this(readBits(in), size);
    }

    /**
     * One bit per check box, set where the box is selected.
     */
    public VBitSet(JCheckBox[] boxes) {
        _size = boxes.length;
        for (int i = 0; i < boxes.length; i++) {
            set(i, boxes[i].isSelected());
        }
    }

    public VBitSet(VBitSet rhs) {
        _bits = rhs._bits;
        _size = rhs._size;
    }

    public boolean get(int i) {
        return (_bits & (1 << i)) != 0;
    }

    public void set(int i, boolean value) {
        if (value)
            _bits |= 1 << i;
        else
            _bits &= ~(1 << i);
    }

    /**
     * Selects each check box whose bit is set and clears the others.
     */
    public void set(JCheckBox[] boxes) {
        for (int i = 0; i < boxes.length; i++) {
            // Boxes at or past size are cleared, even where their bit is set.
            boxes[i].setSelected(i < _size && get(i));
        }
    }

    public int size() {
        return _size;
    }

    public int intValue() {
        return _bits;
    }

    public void send(DataOutput out) throws IOException {
        // This is the whole bytes needed for size bits: size 10 needs 2 bytes. Size 0 sends a
        // count of 0 and nothing after it.
        int count = (_size + 7) / 8;
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            // writeByte keeps only the low 8 bits, so the shift picks byte i. An int holds only
            // four bytes, so any later bytes are sent as 0.
            out.writeByte(i < 4 ? _bits >>> (8 * i) : 0);
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof VBitSet))
            return false;
        VBitSet v = (VBitSet) obj;
        // Size is compared too, so equal bits with different sizes are not equal.
        return v._bits == _bits && v._size == _size;
    }

    public int hashCode() {
        return _bits * 31 + _size;
    }

    private static int readBits(DataInput in) throws IOException {
        // The count and the bytes are unsigned. Bytes past the fourth are still read and then
        // dropped, so the stream stays in step.
        int count = in.readUnsignedByte();
        int bits = 0;
        for (int i = 0; i < count; i++) {
            int b = in.readUnsignedByte();
            if (i < 4)
                bits |= b << (8 * i);
        }
        return bits;
    }

    private static int mask(int size) {
        // Java takes the shift count mod 32, so 1 << 32 is 1; sizes of 32 and above need the full
        // mask -1. Size 0 gives mask 0.
        return size >= 32 ? -1 : (1 << size) - 1;
    }
}
