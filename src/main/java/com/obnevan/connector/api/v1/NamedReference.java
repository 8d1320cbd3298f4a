package com.obnevan.connector.api.v1;

import java.io.Serializable;
import java.util.Objects;

/**
 * Value identified by its name: two references of the same class and name are equal.
 */
public abstract class NamedReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    protected NamedReference(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((NamedReference) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
