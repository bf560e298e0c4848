package app.contactstatus;

import java.util.List;

public final class ContactUpdate {
    private final List<String> numbers;

    public ContactUpdate(List<String> numbers) {
        this.numbers = numbers;
    }

    public final List<String> getNumbers() {
        return numbers;
    }
}
