package model;

/** The user model under the name the login screens use; one type with User. */
public class UserInfo extends User {
}
