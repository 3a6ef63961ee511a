package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {

	/**
	 * Создаёт директории по порядку, что бы финальные директории были созданны точно
	 * @param absolutePath Абсолютный путь
	 * @return Созданная папка
	 */
	public static File mkdirs(String absolutePath) {
		File result = null;
		if(!StringUtils.isBlank(absolutePath)) {
			// "/a/b" splits to ["", "a", "b"]; the empty first element makes the first path "/",
			// and File collapses the doubled slash that follows. A relative input is built from
			// the root as well.
			final String[] directories = absolutePath.split("/");
			StringBuilder builder = new StringBuilder();
			for (String each : directories) {
				builder.append("/").append(each);
				result = new File(builder.toString());
				if(!result.exists()) {
					// A failed mkdir aborts with RuntimeException, leaving the levels already
					// created in place.
					if(!result.mkdir())
						throw new RuntimeException("Can't create directory");
				}
			}
		}
		// Null when the path is blank.
		return result;
	}

	/**
	 * Попытка быстрого копирования файла
	 * @param source Исходный файл
	 * @param destination Целевой файл
	 * @return <code>true</code>, если файл скопирован и <code>false</code>, если этого сделать не удалось
	 */
	public static boolean copyFile(File source, File destination) throws IOException {
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		Preconditions.requireNonNull(source);
		Preconditions.requireNonNull(destination);

		// Returns false without creating anything when source is missing; an existing destination
		// is truncated by FileOutputStream and overwritten.
		if(source.exists()) {
			boolean destinationExists = destination.exists();
			destinationExists = !destinationExists ? destination.createNewFile() : destinationExists;

			if(destinationExists) {
				try {
					fileInputStream = new FileInputStream(source);
					fileOutputStream = new FileOutputStream(destination);
					FileChannel src = fileInputStream.getChannel();
					FileChannel dst = fileOutputStream.getChannel();
					// One transferTo call may move fewer bytes than asked, so it is repeated
					// until the whole file is copied or nothing more moves.
					long size = src.size();
					long position = 0;
					long count;
					while(position < size && (count = src.transferTo(position, size - position, dst)) > 0) {
						position += count;
					}
					return position == size;
				} finally {
					if(fileInputStream != null) {
						fileInputStream.close();
					}
					if(fileOutputStream != null) {
						fileOutputStream.close();
					}
				}
			}
		}
		return false;
	}
}
