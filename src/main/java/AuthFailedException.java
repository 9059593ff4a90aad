import java.io.IOException;

/** The site sent the client back to its login page: wrong e-mail or password, or the session ended. */
final class AuthFailedException extends IOException {
}
