package unnamed;

/**
 * A linked FIFO/deque of objects (request and response queues, banner slots). The methods lock the
 * queue itself, so callers can also wait and notifyAll on it.
 */
public final class BannerQueue {

    private static final class Node {
        final Object value;
        Node next;
        Node prev;

        Node(Object value) {
            this.value = value;
        }
    }

    private Node head;
    private Node tail;
    private int count;

    /** Appends at the end. */
    public final synchronized void add(Object o) {
        Node n = new Node(o);
        if (tail == null) {
            head = n;
        } else {
            tail.next = n;
            n.prev = tail;
        }
        tail = n;
        count++;
    }

    public final synchronized void addFirst(Object o) {
        Node n = new Node(o);
        if (head == null) {
            tail = n;
        } else {
            head.prev = n;
            n.next = head;
        }
        head = n;
        count++;
    }

    /** Removes and returns the first element, or null when empty. */
    public final synchronized Object removeFirst() {
        if (head == null) {
            return null;
        }
        Node n = head;
        head = n.next;
        if (head == null) {
            tail = null;
        } else {
            head.prev = null;
        }
        count--;
        return n.value;
    }

    /** Removes and returns the last element, or null when empty. */
    public final synchronized Object removeLast() {
        if (tail == null) {
            return null;
        }
        Node n = tail;
        tail = n.prev;
        if (tail == null) {
            head = null;
        } else {
            tail.next = null;
        }
        count--;
        return n.value;
    }

    /** Returns the first element without removing it, or null when empty. */
    public final synchronized Object peek() {
        return (head == null) ? null : head.value;
    }

    public final synchronized boolean isEmpty() {
        return count == 0;
    }

    public final synchronized int size() {
        return count;
    }

    public final synchronized void clear() {
        head = null;
        tail = null;
        count = 0;
    }
}
