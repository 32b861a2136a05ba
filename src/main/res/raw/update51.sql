UPDATE assignment SET submit_date=strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') WHERE submit_date IS NULL OR submit_date = '';
