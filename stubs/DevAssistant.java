// Stand-in for 开发辅助.jar, the desktop program that Update relaunches; not the program itself.
// It writes to its error stream the folder it was started in and its environment, one KEY=VALUE a line.
public class DevAssistant {

    public static void main(String[] args) {
        System.err.println(System.getProperty("user.dir"));
        System.getenv().forEach((key, value) -> System.err.println(key + "=" + value));
    }
}
