package builders;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;

/** The pending crash maps, as a List the channel can send. Once readOnly is set, add refuses. */
public final class CrashList extends AbstractList<Map> {
    public static final CrashList EMPTY = new CrashList(0);

    static {
        EMPTY.readOnly = true;
    }

    public boolean readOnly;
    public int length;
    private final ArrayList<Map> items;

    public CrashList(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public void checkMutable() {
        if (readOnly) throw new UnsupportedOperationException("daftar crash hanya baca");
    }

    @Override
    public boolean add(Map item) {
        checkMutable();
        items.add(item);
        length++;
        return true;
    }

    @Override
    public Map get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return length;
    }
}
