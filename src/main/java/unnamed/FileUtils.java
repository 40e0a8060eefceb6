package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Unit: 文件操作辅助类；
 * <p/>
 * Description: 处理常用的文件操作，写文件，删除文件等；
 */

public class FileUtils {

    //region 写文件

    /**
     * 写文件
     *
     * @param file
     * @param content
     * @throws java.io.IOException
     */
    public static void writeText(File file, String content) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.write(content.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    //endregion

    //region 删除文件

    /**
     * 删除文件
     *
     * @param filePath
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file != null && file.isFile() && file.exists()) {
            file.delete();
        }
    }
    //endregion
}
