package app.core;

public class Date2 {

    public int year;
    public int month;
    public int day;
}
