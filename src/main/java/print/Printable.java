package print;

/** An interface indicating object can be printed. */
public interface Printable {}
