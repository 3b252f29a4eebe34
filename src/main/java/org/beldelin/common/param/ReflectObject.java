/*
 * Turns a list of objects into a Swing table model. The constructor collects the instance fields
 * of the first object's class once, and each cell then reads or writes its column's field on its
 * row's object. Column names are the field names, and column classes are the field types, with
 * primitives boxed. The Comment annotation supplies a column's explanation. Every row must be of
 * the first object's class or a subclass of it, since the fields come from that class alone and
 * Field.get throws on any other object.
 */
package org.beldelin.common.param;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Shows objects of one class as a table, read and written by reflection: a row per object and a
 * column per field (static and transient fields aside), each column typed by its field.
 */
public class ReflectObject extends AbstractTableModel {

    /**
     * A field's explanation for the user.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Comment {
        String value();
    }

    /**
     * The list is held as given, not copied, so edits made through the table change the caller's
     * own objects.
     */
    private final List<?> objects;
    private final List<Field> fields = new ArrayList<>();
    private final boolean editable;

    public ReflectObject(List<?> objects, boolean editable) {
        this.objects = objects;
        this.editable = editable;
        // An empty list gives a table with no columns as well as no rows, since there is no object
        // to take the fields from.
        if(!objects.isEmpty()) {
            // getDeclaredFields gives only the fields declared by this class, so fields inherited
            // from a superclass get no column.
            for(Field f : objects.get(0).getClass().getDeclaredFields()) {
                if((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    // Without setAccessible, private fields would make getValueAt and setValueAt
                    // throw IllegalAccessException.
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
    }

    // Le commentaire du champ de la colonne, ou null
    public String getComment(int col) {
        Comment comment = fields.get(col).getAnnotation(Comment.class);
        return comment == null ? null : comment.value();
    }

    @Override
    public int getRowCount() {
        return objects.size();
    }

    @Override
    public int getColumnCount() {
        return fields.size();
    }

    @Override
    public String getColumnName(int col) {
        return fields.get(col).getName();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // wrap boxes a primitive type, so an int field gives Integer.class and a boolean field
        // Boolean.class, which lets JTable choose its number and check-box renderers; reference
        // types pass through unchanged.
        return MethodType.methodType(fields.get(col).getType()).wrap().returnType();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // The one flag given at construction applies to every cell.
        return editable;
    }

    @Override
    public Object getValueAt(int row, int col) {
        try {
            return fields.get(col).get(objects.get(row));
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        try {
            // The value must fit the field's type: Field.set unboxes a wrapper for a primitive
            // field and throws IllegalArgumentException on a mismatch.
            fields.get(col).set(objects.get(row), value);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
}
