UPDATE skill SET show=0, base=1 WHERE _id=1;
